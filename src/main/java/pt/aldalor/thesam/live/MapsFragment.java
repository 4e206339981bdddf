/*
 * Shows a map that draws stored points of interest, a GPX route as a red polyline, and markers for
 * other users whose coordinates come from the back office and are fetched again on a repeating
 * timer. onCreateView attaches the map child fragment and reads preferences; onMapReady then
 * starts the GPX load, adds the point markers, installs a location listener and begins the
 * user-tracing cycle. User markers live in the shared markers map, stored under the username.
 * Users with a remote picture are handed to an async loader together with this fragment as its
 * IMap receiver; the others get a circle icon decoded from assets. A one-second timer counts ticks
 * on the UI thread, and after the configured interval it fetches again and restarts itself; onStop
 * cancels it.
 */
package pt.aldalor.thesam.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemPoint;
import pt.aldalor.thesam.map.GetGPXFileAsync;
import pt.aldalor.thesam.map.IMap;
import pt.aldalor.thesam.map.LoadUserImageAsync;
import pt.aldalor.thesam.map.MapUtils;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

/**
 * getMapAsync delivers the map through onMapReady, and the IMap methods receive the GPX route and
 * user pictures from the async loaders this fragment passes itself to.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback, IMap{

    /**
     * Used as the zoom level for point camera moves, and as the pixel padding argument in
     * putGPXPointsinMap's newLatLngBounds call.
     */
    protected static final int DEFAULT_ZOOM = 15;
    protected GoogleMap mMap;
    private LatLng inicialFocus;
    /**
     * User markers by username. The map is null until startShowTraceUsers creates it, so
     * addNewMarker draws nothing before then.
     */
    protected Map<String, Marker> markers;
    /**
     * Null whenever no timer is running; startTimer replaces it on every cycle.
     */
    protected Timer timerProgressBar;
    /**
     * Reset to false in onCreateView so that the first immediate fetch runs once for each created
     * view.
     */
    protected boolean firstTimeOnMap;
    protected LinearLayout view;
    protected BackOffice BO;
    protected SharedPreferences preferences;
    /**
     * Last non-empty users array. An empty response leaves it unchanged, so the previous users are
     * drawn again.
     */
    private JSONArray friends;
    private LatLng myLocation;
    private List<LatLng> points;
    private Polyline polygon;
    private Polyline polygon2;
    private static final String defaultCircle = "Maps/circle0.png";
    /**
     * Makes the location listener centre the camera on the first fix only.
     */
    private boolean firstTimeRoute;
    private LatLngBounds bounds;
    private Activity activity;
    private boolean inService;
    private boolean polygonVisible;
    /**
     * Number of one-second ticks since startTimer last reset it.
     */
    protected int countTimer;
    private MapUtils mapUtils;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_maps, container, false);

        // Reuses an existing child map fragment, so re-creating the view does not add a second
        // map.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            mapFragment = SupportMapFragment.newInstance();
            // The commit is asynchronous, but getMapAsync is called on the new instance straight
            // away and delivers the map once it is ready.
            fragmentTransaction.replace(R.id.map, mapFragment).commit();
        }
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // Kept for use inside the listener, loader and timer callbacks, which run later.
        activity = getActivity();
        mapUtils = new MapUtils(activity);
        firstTimeOnMap = false;
        firstTimeRoute = true;

        preferences = App.getInstance().getPreferences();
        inService = preferences.getBoolean("inService", false);
        // Defaults to visible when the preference has never been written.
        polygonVisible = preferences.getBoolean("polygonVisible", true);

        // Keeps the screen on while this map is shown.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Loads the route in the background and is given this fragment as its IMap receiver.
        new GetGPXFileAsync(this, getActivity()).execute();

        setUpPointsOfInterest();

        // Only the latest position is stored; the camera moves to it just once, guarded by
        // firstTimeRoute.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                Timber.w("onLocationChangeListener");
                myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                if (firstTimeRoute) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, DEFAULT_ZOOM));
                    firstTimeRoute = false;
                }
            }
        });

        // Started after mMap is set, because every marker call below needs the map.
        startShowTraceUsers();

    }

    private void setUpPointsOfInterest() {
        BDHelper databaseHelper = BDHelper.getHelper();
        List<ItemPoint> items = databaseHelper.getPoints();
        for (int i = 0; i < items.size(); i++){
            ItemPoint item = items.get(i);
            Bitmap b = null;
            // Thumbnail names are relative to the app's private files directory; a missing file
            // falls back to the default marker.
            if (item.getThumbnail() != null){
                File imgFile = new File(activity.getFilesDir(), item.getThumbnail());
                if(imgFile.exists()){
                    String filePath = imgFile.getPath();
                    int width = dpToPx(30);
                    int height = dpToPx(30);
                    final BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Two-pass decode: the first pass reads only the image size so that
                    // inSampleSize can shrink the real decode. For example, 30 dp at density 2
                    // gives a 60 by 60 px target.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, opt);
                    opt.inSampleSize = Utils.calculateInSampleSize(opt, width,
                            height);
                    // RGB_565 uses two bytes per pixel instead of four, and has no transparency.
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    opt.inJustDecodeBounds = false;
                    Bitmap thumbail = BitmapFactory.decodeFile(filePath, opt);
                    b = Utils.resizeBitmap(thumbail, width, height);
                }
            }
            // Coordinates are stored as strings. Any parse or marker failure silently skips only
            // that point.
            try {
                if (b != null) {
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(item.getLatitude()),
                                    Double.parseDouble(item.getLongitude())))
                            .title(item.getDescricao())
                            .icon(BitmapDescriptorFactory.fromBitmap(b)));
                } else {
                    // No usable thumbnail, so the map's default pin is used.
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(item.getLatitude()),
                                    Double.parseDouble(item.getLongitude())))
                            .title(item.getDescricao()));
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void putGPXPointsinMap(List<LatLng> points, LatLngBounds bounds) {
        // Keeps the route and its bounds on the fragment.
        this.points = points;
        this.bounds = bounds;
        polygon = mMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .color(Color.RED)
                .width(5));
        // Each new route is marked visible and the flag is saved, so the preference matches what
        // is drawn.
        polygonVisible = true;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("polygonVisible", polygonVisible);
        editor.apply();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Fits the route into a box the full screen width and half its height, with 15 px of
        // padding.
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, size.x, size.y / 2, DEFAULT_ZOOM));
    }

    @Override
    public void putUserImageInMap(final String id, final LatLng latlng, final String hour, final String username, final String color, Bitmap bitmap) {
        // Returns early when the id is already a key, leaving the existing marker untouched.
        if (markers.containsKey(id)) {
            Timber.e("VAI RETORNAR SEM ADICIONAR");
            return;
        }
        if (bitmap != null) {
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(latlng)
                    .snippet(hour)
                    .icon(BitmapDescriptorFactory.fromBitmap(mapUtils.getRoundedBitmap(bitmap)))
                    .title(username));
            // Stored under the username, the same key that addNewMarker replaces.
            markers.put(username, marker);
            return;
        }
        // No bitmap yet: load the picture from its URI
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        }
        // Here the color parameter carries the picture URI; the marker is added only when loading
        // completes, so it appears some time after this method returns.
        imageLoader.loadImage(color, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(latlng)
                        .snippet(hour)
                        .icon(BitmapDescriptorFactory
                                .fromBitmap(mapUtils.getRoundedBitmap(loadedImage)))
                        .title(username));
                markers.put(username, marker);
            }
        });
    }

    private int dpToPx(int dp) {
        float density = activity.getApplicationContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels using the display density and rounds. For example, 30 dp at
        // density 1.5 gives 45 px.
        return Math.round(dp * density);
    }

    private boolean verifyGPS() {
        final LocationManager manager = (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE );
        // Reports only whether the GPS provider is enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Removes each marker from the map and then from the dictionary through the iterator, which
     * avoids a ConcurrentModificationException while clearing.
     */
    protected synchronized void removeMarkers() {
        if (markers != null) {
            Iterator<String> iterator = markers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                markers.get(key).remove();
                iterator.remove();
            }
        }
    }


    /**
     * Clears any earlier user markers and starts with an empty map, so a new map instance never
     * shows stale markers.
     */
    private synchronized void startShowTraceUsers() {
        try {
            if (markers != null)
                removeMarkers();
            markers = new HashMap<>();
        } catch (Exception e) {
        }

        BO = App.getInstance().getBO();
        // The first fetch happens immediately; later fetches come from the timer.
        if (!firstTimeOnMap) {
            update();
            firstTimeOnMap = true;
        }

        // The timer starts only if the device is online at this moment; if it is offline now,
        // there is no periodic refresh.
        if (Utils.isOnline(activity)) {
            startTimer();
        }

    }

    private void update() {
        // Asks the back office for public user coordinates; the markers are drawn in the response
        // callback.
        BO.getPublicUsersCoordinates(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The first entry is passed 0 and later entries 1, so getPointParse moves the
                // camera only for the first user.
                int controloTrace = 0;
                // Any non-array response, such as an error object, is only logged.
                if (response instanceof JSONArray) {
                    if (((JSONArray) response).length() > 0)
                        friends = (JSONArray) response;
                    Timber.w("getMyFriends");
                    for (int i = 0; friends != null && i < friends.length(); i++) {
                        try {
                            getPointParse(friends.getJSONObject(i), controloTrace);
                            controloTrace = 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Timber.w("getMyFriends after error");
                }
            }
        });
    }

    /**
     * Ticks once per second, starting after one second. Each tick compares the counter before
     * incrementing it. With TIME_GPS "15", the counter matches 16 on the 17th tick, about 17
     * seconds after start; then it fetches and restarts at 0.
     */
    private void startTimer() {
        countTimer = 0;
        timerProgressBar = new Timer();
        timerProgressBar.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the UI thread because update and the map calls must run there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // TIME_GPS is stored as a string and parsed on every tick, so a changed
                        // setting takes effect without restarting.
                        if (countTimer == Integer.parseInt(preferences.getString("TIME_GPS", "15")) + 1) {
                            update();
                            if (timerProgressBar != null)
                                timerProgressBar.cancel();
                            timerProgressBar = null;
                            // A fresh Timer replaces the cancelled one and resets the counter.
                            startTimer();
                        }
                        countTimer = countTimer + 1;
                    }
                });

            }
        }, 1000, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops background ticks while the fragment is not visible.
        if (timerProgressBar != null) {
            timerProgressBar.cancel();
            timerProgressBar = null;
        }
    }

    private void getPointParse(JSONObject friend, int flagtrace) {
        try {

            Timber.i("-------------------------------------------------");
            String time = friend.getString("LAST_UPDT");
            // LAST_UPDT is parsed into milliseconds and later formatted as the hour shown in the
            // marker snippet.
            long millis = BO.formatMyDate(time).getTime();
            boolean colour;
            String color;
            int flag = friend.getInt("FLAG");
            Timber.i("friend.getString(LAST_UPDT) - " + time);
            Timber.w("flag: " + flag);

            // FLAG 1 with a PICTURE other than the text "null" uses the remote picture, with
            // colour false. FLAG 1 without one uses the default circle asset. Any other FLAG uses
            // the circle_ina asset. When colour is true, color is an asset path.
            if (flag == 1) {
                // org.json returns a JSON null as the string "null", which is why the text
                // comparison is needed.
                if (friend.has("PICTURE") && !friend.getString("PICTURE").equalsIgnoreCase("null")) {
                    colour = false;
                    color = friend.getString("PICTURE");
                    Timber.w("picture (color false): " + color);
                } else {
                    colour = true;
                    color = defaultCircle;
                    Timber.w("color true: " + color);
                }
            } else {
                colour = true;
                color = "Maps/circle_ina.png";
                Timber.w("color true: " + color);
            }
            String id = friend.getString("ROW_ID");
            String username = friend.getString("USERNAME");
            double lat = friend.getDouble("LATITUDE");
            double lng = friend.getDouble("LONGITUDE");
            Timber.w("name: " + username);
            Timber.w("lat: " + lat);
            Timber.w("lng: " + lng);
            addNewMarker(id, username, BO.formatMyHour(millis), color, new LatLng(lat, lng), colour);
            // Only the first entry of each fetch recentres the camera on that user.
            if (flagtrace == 0) {
                LatLng followPoint = new LatLng(lat, lng);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(followPoint, DEFAULT_ZOOM));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any existing marker for the same username, so each fetch moves a user's marker
     * instead of duplicating it.
     */
    protected void addNewMarker(final String id, final String username, final String hour, final String color, final LatLng latlng, final boolean colour) {
        if (markers != null) {
            if (markers.containsKey(username)) {
                markers.get(username).remove();
                markers.remove(username);
            }
            // The asset stream is used up by the size-only pass, so it is closed and opened again
            // before the real decode.
            if (colour) {
                int width = dpToPx(30);
                int height = dpToPx(30);
                final BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                InputStream inputStream = null;
                try {
                    inputStream = activity.getAssets().open(color);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BitmapFactory.decodeStream(inputStream, null, opt);
                opt.inSampleSize = Utils.calculateInSampleSize(opt, width,
                        height);
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inJustDecodeBounds = false;

                try {
                    inputStream.close();
                    inputStream = activity.getAssets().open(color);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Bitmap thumbail = BitmapFactory.decodeStream(inputStream, null, opt);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Scales the sampled bitmap to the exact 30 dp square used for user circles.
                Bitmap b = Utils.resizeBitmap(thumbail, width, height);
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(latlng)
                        .snippet(hour)
                        .icon(BitmapDescriptorFactory
                                .fromBitmap(b))
                        .title(username));
                markers.put(username, marker);
            } else {
                Timber.e("Called Async");
                // Remote pictures load in the background; this fragment is passed as the IMap
                // receiver together with the marker data.
                new LoadUserImageAsync(id, latlng, hour, username, color, this, activity).execute();
            }
        }
    }

}
