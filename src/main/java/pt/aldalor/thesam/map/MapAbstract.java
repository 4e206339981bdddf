/*
 * Drives a Google map screen that shows points of interest, other users' markers and GPX tracks,
 * with concrete subclasses supplying the context through setContext. onCreate prepares the shared
 * state and, one second later, finds or creates the map fragment; mMap becomes usable only when
 * onMapReady runs, which then places the built-in buttons, the point-of-interest markers and list,
 * and the style toggle. The fused location client connects in onResume and disconnects in onPause,
 * and each fix re-sorts the point list by distance. Network callbacks redraw the map and refresh
 * the trace button, and a repeating timer asks the back office for a token each cycle.
 */
package pt.aldalor.thesam.map;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemPoint;
import pt.aldalor.thesam.map.routemaps.GMapV2Direction;
import pt.aldalor.thesam.network.NetworkStateReceiver;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.ResizeAnimation;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Mapa abstract para emular todo o comportamento do mapa para todas
 * as versões da aplicação.
 */

public abstract class MapAbstract extends FragmentActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback,
		LocationSource, LocationListener, GoogleMap.OnMyLocationButtonClickListener,
        IMap, NetworkStateReceiver.NetworkStateReceiverListener {
	/**
	 * Integer codes for trace visibility modes, protected so subclasses can compare against them.
	 */
	protected static final int TRACE_VISIBLE = 0;
	protected static final int TRACE_VISIBLE_EMAIL = 1;
	protected static final int TRACE_NOT_VISIBLE = 2;
	/**
	 * Built in onCreate, connected in onResume and disconnected in onPause; onConnected starts
	 * location updates once it connects.
	 */
	private GoogleApiClient mGoogleApiClient;
	protected DisplayImageOptions options;
	protected GoogleMap mMap;
	/**
	 * Fixed destination used by both route-drawing helpers.
	 */
	private static final LatLng DESTINATION_DEFAULT = new LatLng(38.75501,
			-9.151178);
	/**
	 * Shared request with balanced power priority, passed to requestLocationUpdates in
	 * onConnected.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	private static final String TITLE_DEFAULT = "Titulo Default";
	protected static final String defaultCircle = "Maps/circle0.png";
	/**
	 * Snippet that marks point-of-interest markers; the marker click handler opens the custom info
	 * view only for markers carrying it, while user markers carry the hour as their snippet.
	 */
	private static final String MARKER_DUMMY = "DUMMY";
	protected ImageView helpButton;
	private LatLng inicialFocus;
	/**
	 * Set by the map through activate and cleared by deactivate; onLocationChanged does nothing
	 * while it is null.
	 */
	private LocationSource.OnLocationChangedListener mMapLocationListener = null;
	/**
	 * Listener handed to BO.getToken each time the progress timer completes a cycle; it is
	 * assigned outside this class.
	 */
	protected Response.Listener responseListener;
	private SupportMapFragment mapFragment;
	protected BackOffice BO;
	private ImageLoader imageLoader;
	/**
	 * Passed to getButton, which searches this view when it is set and the activity layout
	 * otherwise.
	 */
	protected LinearLayout view;
	protected ImageView traceButton;
	protected boolean firstTimeOnMap;
	/**
	 * Timer ticks counted by startTimer and shown on the progress bar.
	 */
	protected int countTimer;
	protected Timer timerProgressBar;
	protected ProgressDialog progress;
	private ProgressBar progressBar;
	private MapUtils mapUtils;
	/**
	 * Adapter for the point list, created in setUpPointsOfInterest; onLocationChanged reads and
	 * re-sorts its data.
	 */
	private OrderAdapter adaptor;
	/**
	 * Two polylines over the same GPX points: a wide one in the theme colour and a thin black one
	 * on top of it.
	 */
	private Polyline polygon, polygon2;
	private List<LatLng> points;
	private LatLngBounds bounds;
	/**
	 * Visibility flags for the two polylines, persisted under "polygonVisible" and
	 * "polygonVisible2".
	 */
	private boolean polygonVisible, polygonVisible2;

	/**
	 * True while the point list is shown; the hide arrow animations flip it when they end, and
	 * hideList clears it at once.
	 */
	private Boolean isListVisible;
	/**
	 * Stays true until onConnected gets a last known location or a route helper runs.
	 */
	private boolean firstTimeRoute;
	private LatLng myLocation;
	/**
	 * One marker per user id; putUserImageInMap skips ids already present and removeMarkers
	 * empties it.
	 */
	protected ConcurrentHashMap<String, Marker> markers;
	/**
	 * Holds the image argument of each putUserImageInMap call, so addNewMarker can reuse that
	 * bitmap instead of loading it again.
	 */
	private Map<String, Bitmap> usersPicture;
	/**
	 * Number of user markers added since the last reset; it is only logged.
	 */
	private int countMarkers;
	private Context context;
	/**
	 * Maps each point-of-interest marker to its point id; the click handler reads it to fetch the
	 * row, and closing the info view scans it for the hidden marker.
	 */
	private Map<Marker, String> markerMap;
	protected SharedPreferences preferences;
	protected boolean inService;
	private Intent traceService;
	/**
	 * Registered in onResume and unregistered in onPause; its listener calls are
	 * onNetworkAvailable and onNetworkUnavailable.
	 */
	protected NetworkStateReceiver networkStateReceiver;

	/**
	 * Zoom level used when the camera centres on a single point.
	 */
	protected static final int DEFAULT_ZOOM = 15;

	/**
	 * Order matters: setContext must run before MapUtils, the image loader and the receiver use
	 * the context, and the map fragment is handled in a delayed runnable, so mMap stays null until
	 * getMapAsync calls onMapReady.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapa);
		Timber.w("onCreate()");
		adaptor = null;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the activity is finishing when the one-second delay ends, no fragment
				// transaction is started.
				if (!isFinishing()) {
					mapFragment = ((SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.map));
					// When the layout holds no fragment under R.id.map, a new SupportMapFragment
					// is put into that container.
					if (mapFragment == null) {
						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager
								.beginTransaction();
						mapFragment = SupportMapFragment.newInstance();
						fragmentTransaction.replace(R.id.map, mapFragment)
								.commit();
					}

					if (mapFragment != null)
						mapFragment.getMapAsync(MapAbstract.this);
				}
			}
		}, 1000);

		// FLAG_SECURE keeps the window out of screenshots and non-secure displays; the second flag
		// keeps the screen on while the map is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Cria o contexto para utilizar nas chamadas especificas de cada
		// versão.
		context = setContext();
		mapUtils = new MapUtils(context);

		// Referência da backoffice para ações de rede.
		BO = App.getInstance().getBO();

		// DisplayImageOptions do imageloader.
		options = new DisplayImageOptions.Builder()
				.displayer(new FadeInBitmapDisplayer(500)).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Inicialização do imageloader.
		imageLoader = ImageLoader.getInstance();
		// Initialises the global ImageLoader singleton; the marker click handler and
		// putUserImageInMap check isInited and initialise it again if needed.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		markerMap = new HashMap<Marker, String>();

		// Inicialização do NetworkStateReceiver.
		// Utilizando os listeners de rede pegamos eventos de rede
		// (onNetworkAvailable() e onNetworkUnavailable())
		networkStateReceiver = new NetworkStateReceiver(context);

		// Estado inicial das flags da rota e do mapa.
		firstTimeRoute = true;
		firstTimeOnMap = false;

		// ConcurrentHashMap para atualização do utilizadores no mapa.
		markers = new ConcurrentHashMap<String, Marker>();
		usersPicture = new HashMap<String, Bitmap>();

		// Estado do serviço de tracking guardado nas preferências.
		preferences = App.getInstance().getPreferences();
        // The tracking state is kept across launches in preferences, and onNetworkAvailable reads
        // it again.
        inService = preferences.getBoolean("inService", false);
		traceService = new Intent(this, TraceService.class);

		// Mostra o progress dialog enquanto o mapa carrega.
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		// setUpPointsOfInterest, OrderAdapter's constructor and putGPXPointsinMap dismiss and null
		// this dialog, whichever runs first; onPause only dismisses it.
		progress.show();
		progress.setContentView(R.layout.wait);

		// Configuração da progressBar para mostrar o tempo até ao envio de
		// coordenadas.
		progressBar = (ProgressBar) findViewById(R.id.videoLoadingBar);
		// Both buttons are looked up through getButton, so they come from view when it is set and
		// from the activity layout otherwise.
		traceButton = getButton(view, R.id.buttonTrace);
		helpButton = getButton(view, R.id.buttonHelp);

		// Estado ao entrar no mapa.
		polygonVisible = preferences.getBoolean("polygonVisible", true);
		polygonVisible2 = preferences.getBoolean("polygonVisible2", true);

		Utils.navigationBar(this, getString(R.string.menu_mapa));

		// Only built here; connect is called in onResume so that onConnected runs each time the
		// screen returns.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		countMarkers = 0;
	}

	/**
	 * Each resume connects the location client and registers the network receiver for
	 * CONNECTIVITY_ACTION, and onPause undoes both, so the calls stay paired.
	 */
	@Override
	protected void onResume() {
		Log.e("VISIBILITY", "----------- ON RESUME --------------");
		// Marks the map activity as visible in the app-wide status.
		App.setActivityStatus(true);
		super.onResume();

		mGoogleApiClient.connect();
		networkStateReceiver.addListener(this);
		this.registerReceiver(networkStateReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Stops the progress timer, removes the user markers and resets their count, then disconnects
	 * location and network listening before the superclass pause.
	 */
	@Override
	protected void onPause() {
		Log.e("VISIBILITY", "----------- ON PAUSE --------------");
		App.setActivityStatus(false);

		if (progress != null) {
			progress.dismiss();
		}

		// cancel stops the tasks and purge drops them from the queue; the field is then nulled so
		// the next startTimer creates a fresh Timer.
		if (timerProgressBar != null) {
			timerProgressBar.cancel();
			timerProgressBar.purge();
			timerProgressBar = null;
		}

		if (firstTimeOnMap)
			firstTimeOnMap = false;

		// Errors while removing markers are only printed, so the disconnect and unregister steps
		// below still run.
		try {
			if ((markers != null))
				removeMarkers();

			countMarkers = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		mGoogleApiClient.disconnect();
		networkStateReceiver.removeListener(this);
		this.unregisterReceiver(networkStateReceiver);

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Fades the screen out when leaving with back.
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Runs after connect succeeds. With either location permission it starts updates to this
	 * listener. On the first connection with the GPS provider on, it also seeds myLocation from
	 * the last known fix, so the info view can show a distance before any update arrives. If that
	 * fix is null, firstTimeRoute stays true and the next connection tries again.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Timber.e("CONNECTED");
		if (ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat
						.checkSelfPermission(this,
								android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, REQUEST, this); // LocationListener
			if (firstTimeRoute && verifyGPS()) {
				if (ActivityCompat
						.checkSelfPermission(
								this,
								android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ActivityCompat
								.checkSelfPermission(
										this,
										android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					Location location = LocationServices.FusedLocationApi
							.getLastLocation(mGoogleApiClient);
					if (location != null) {
						myLocation = new LatLng(location.getLatitude(),
								location.getLongitude());
						firstTimeRoute = false;
					}
				}
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * Stores the map and makes this activity its location source, so the my-location layer is fed
	 * by onLocationChanged. The three setup steps share one try block, so an exception in one
	 * skips the ones after it.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Timber.e("MAP READY");
		mMap = googleMap;// OnMapReadyCallback
		mMap.setLocationSource(this); // LocationSource
		mMap.setOnMyLocationButtonClickListener(this); // OnMyLocationButtonClickListener
        // A zero-height map container triggers an error dialog, but setup below still goes on.
        if(findViewById(R.id.map).getHeight() == 0) {
            Timber.e("HEIGHT DO MAPA A ZERO VOU CHAMAR ON CREATE");
            Utils.showDialog(this, getString(R.string.map_error_message_no_height), Utils.FINSIH_WITH_OK);
        }
		try {
			setUpGoogleMapButtons();
			setUpPointsOfInterest();
			setLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the overlays when the network returns: user markers are removed, the map is cleared
	 * and the stored GPX points are drawn again as one red line. For a registered user it requests
	 * a token, whose listener chain ends by running setLayout again, and it restores the trace
	 * button's icon from the tracking state.
	 */
	@Override
	public void onNetworkAvailable() {
		Timber.e("------------------     NEEEET            -------------");
		if (markers != null)
			removeMarkers();

		// clear removes every marker and polyline on the map, including the point-of-interest
		// markers and both GPX lines.
		mMap.clear();
		if (points != null)
			mMap.addPolyline(new PolylineOptions().addAll(points).color(
					Color.RED).width(5));

		inService = preferences.getBoolean("inService", false);

		// Tracking counts as off while GPS is disabled; this changes only the field and not the
		// stored preference.
		if (!verifyGPS()) {
			inService = false;
		}

		if (preferences.getBoolean("REGISTADO", false)) {
			if (BO != null)
				BO.getToken(traceUserListener);

			traceButton.setEnabled(true);
			// A transparent colour filter leaves the icon's colours unchanged.
			traceButton.setColorFilter(getResources().getColor(
					android.R.color.transparent));

			if (inService)
				traceButton.setImageResource(R.drawable.bt_coord_notification);
			else
				traceButton.setImageResource(R.drawable.bt_coord);
		}
	}

	@Override
	public void onNetworkUnavailable() {
		Timber.e("-----------------       NO NET            --------------");
	}

	/**
	 * Forwards each fix to the map's listener, then recomputes every point's distance in km
	 * rounded to one decimal and sorts the list by it. Example: 1234 m gives 1234/1000*10 = 12.34,
	 * which rounds to 12, so 1.2 km.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Timber.w("onLocationChangeListener");
		if (mMapLocationListener != null) {
			myLocation = new LatLng(location.getLatitude(),
					location.getLongitude());

			// Localização recebida mantém a localização do mapa atualizada.
			mMapLocationListener.onLocationChanged(location);

			List<ItemPoint> items = adaptor.getData();
			for (ItemPoint point : items) {
				try {
					// The provider string is only a label; distanceTo uses just the coordinates.
					Location rest = new Location(point.getTitle());
					rest.setLatitude(Double.parseDouble(point.getLatitude()));
					rest.setLongitude(Double.parseDouble(point.getLongitude()));

					double distance = (Math.round(location.distanceTo(rest) / 1000.00f * 10.0f)) / 10.0d;
					point.setCurrentDistance(distance);
				} catch (Exception e) {
					e.printStackTrace();
					// NAO TEM LATITUDE E LONGITUDE
				}
			}

			Comparator<ItemPoint> distanceOrder = new Comparator<ItemPoint>() {
				@Override
				public int compare(ItemPoint object1, ItemPoint object2) {
					return Double.valueOf(object1.getCurrentDistance())
							.compareTo(Double.valueOf(object2
									.getCurrentDistance()));
				}
			};

			// Sorts the list the adapter itself holds, because getData returns the backing list,
			// so notifyDataSetChanged shows the new order.
			Collections.sort(items, distanceOrder);
			if (adaptor != null)
				adaptor.notifyDataSetChanged();
		}
	}

	/**
	 * Returning true consumes the click so the map skips its default camera move, and this method
	 * animates to the last fix at DEFAULT_ZOOM instead. Without location permission it returns
	 * false and leaves the click to the map.
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		Timber.w("onMyLocationButtonClick");
		boolean hasPermission = true;
		if (ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat
						.checkSelfPermission(this,
								android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location location = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
			if (mMapLocationListener != null && location != null) {
				myLocation = new LatLng(location.getLatitude(),
						location.getLongitude());
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						myLocation, DEFAULT_ZOOM));
			}
		} else {
			hasPermission = false;
		}

		return hasPermission;
	}

	/**
	 * The map calls activate when its my-location layer starts using this source and deactivate
	 * when it stops.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mMapLocationListener = listener;
	}

	@Override
	public void deactivate() {
		mMapLocationListener = null;
	}

	/**
	 * Does nothing unless tracking is on. It then turns tracking off both in memory and in
	 * preferences, stops the trace service and shows the error dialog.
	 */
	protected void showInternetDialog() {
		// Sair do tracking.
		if (inService) {
			inService = false;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("inService", inService);
			editor.apply();
			if (traceService != null)
				stopService(traceService);

			Utils.getDialog(this, getString(R.string.map_error_message), null);
		}
	}

	/**
	 * Picks the icon source. A cached bitmap for the id is reused and converted to greyscale when
	 * isColour is true. Without a cache entry and with isColour true, the asset whose path is in
	 * color is decoded at 30 dp. In every other case LoadUserImageAsync fetches the image and is
	 * given this activity twice.
	 */
	protected void addNewMarker(final String id, final String username,
			final String hour, final String color, final LatLng latlng,
			final boolean isColour) {
		Timber.e(username + " " + hour + " " + color + " " + isColour);
		if (markers != null) {
			if (usersPicture.containsKey(id)) {
				Bitmap userPicture = usersPicture.get(id);

				if (isColour)
					userPicture = mapUtils.toGrayScale(userPicture);

				putUserImageInMap(id, latlng, hour, username, color,
						userPicture);
			} else if (isColour) {
				int width = mapUtils.dpToPx(30);
				int height = mapUtils.dpToPx(30);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Two-pass decode: the first pass reads only the dimensions so
				// calculateInSampleSize can choose a down-sampling factor, and the second pass
				// decodes the scaled bitmap in RGB_565.
				options.inJustDecodeBounds = true;

				try {
					InputStream input = getAssets().open(color);
					BitmapFactory.decodeStream(input, null, options);
					options.inSampleSize = Utils.calculateInSampleSize(options,
							width, height);
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inJustDecodeBounds = false;

					// The asset is opened again because the first decode has already read the
					// first stream.
					input = getAssets().open(color);
					Bitmap bitmap = BitmapFactory.decodeStream(input, null,
							options);
					Bitmap userPicture = Utils.resizeBitmap(bitmap, width,
							height);

					putUserImageInMap(id, latlng, hour, username, color,
							userPicture);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else
				new LoadUserImageAsync(id, latlng, hour, username, color, this,
						this).execute();
		}
	}

	/**
	 * Método responsavel pela a configuração das definiçoes do mapa.
	 */
	public void setLayout() throws Exception {
		// Installs the map-style toggle, replacing any earlier listener. It runs from onMapReady
		// and again after the trace user response.
		preferences.getInt("TRACEVISIBLE", -1);

		final ImageView mapStyle = getButton(view, R.id.chooseMapStyle);
		mapStyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMap != null) {
					int state = mMap.getMapType();
					// Hybrid switches to normal and any other type switches to hybrid; the icon
					// then shows the style the next tap selects.
					if (state == GoogleMap.MAP_TYPE_HYBRID) {
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						mapStyle.setImageResource(R.drawable.xml_bt_satellite);
					} else {
						mapStyle.setImageResource(R.drawable.xml_bt_road);
						mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					}
				}
			}

		});
	}

	/**
	 * Counts seconds on the progress bar and, at TIME_GPS + 1, requests a token and restarts
	 * itself. With "15", tick k reads count k-1, so the first cycle fires on the 17th tick, about
	 * 17 s in. The restart happens inside the task, and the task's own increment then runs, so
	 * later cycles start at 1 and fire one tick sooner.
	 */
	protected void startTimer() {
		if (timerProgressBar != null)
			timerProgressBar.cancel();

		countTimer = 0;
		timerProgressBar = new Timer();
		timerProgressBar.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				final int count = countTimer;
				// Runs on the Timer's thread, not the UI thread.
				progressBar.setProgress(count);

				// TIME_GPS is stored as a string and parsed on every tick.
				if (count == Integer.parseInt(preferences.getString(
						"TIME_GPS", "15")) + 1) {
					BO.getToken(responseListener);
					if (timerProgressBar != null)
						timerProgressBar.cancel();

					timerProgressBar = null;
					progressBar.setProgress(0);

					startTimer();
				}

				countTimer++;
			}
		}, 1000, 1000);
	}

	/**
	 * Shows a non-cancelable dialog only when the GPS provider is off. Yes opens the system
	 * location settings and No just closes the dialog.
	 */
	protected void checkGPS() {
		if (!verifyGPS()) {
			Timber.w("Vou tentar localizar-te");
			final Dialog gpsNotification = new Dialog(context);
			gpsNotification.requestWindowFeature(Window.FEATURE_NO_TITLE);
			gpsNotification.setContentView(R.layout.mapa_gpsdialog);
			gpsNotification.setCancelable(false);

			Button sim = (Button) gpsNotification
					.findViewById(R.id.button_gps_sim);
			sim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					gpsNotification.dismiss();
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});

			Button nao = (Button) gpsNotification.findViewById(R.id.button_gps_no);
			nao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gpsNotification.cancel();
				}
			});

			gpsNotification.show();
		}
	}

	/**
	 * Checks only the GPS provider, so location from the network provider alone does not count as
	 * enabled.
	 */
	protected boolean verifyGPS() {
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Request code 1 identifies this PendingIntent, so cancel first removes any alarm already set
	 * for it. A trigger time of 0 is in the past, so the alarm fires at once and starts the trace
	 * service.
	 */
	protected void startNotification() {
		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		final PendingIntent pi = PendingIntent.getService(this, 1, traceService,
				0);

		am.cancel(pi);
		am.set(AlarmManager.RTC_WAKEUP, 0, pi);
	}

	protected ImageView getButton(final LinearLayout view, final int id) {
		final ImageView button;

		if (view == null)
			button = (ImageView) findViewById(id);
		else
			button = (ImageView) view.findViewById(id);

		return button;
	}

	/**
	 *  Implemented by each class.
	 */
	protected abstract Context setContext();

	/**
	 * Empties both marker maps; the markers are not removed from the map here.
	 */
	@Override
	protected void onDestroy() {
		markerMap.clear();
		markers.clear();
		super.onDestroy();
	}

	/**
	 * Loads the points from the local database and sets up the list toggle, item clicks and the
	 * adapter. It then dismisses the progress dialog, adds one marker per point with an optional
	 * 30 dp thumbnail, and installs the click handler that builds the custom info view.
	 */
	private void setUpPointsOfInterest() {
		BDHelper db = BDHelper.getHelper();
		final List<ItemPoint> items = db.getPoints();

		// Listener para esconder e mostrar a lista.

		final ImageView hideArrow = (ImageView) findViewById(R.id.hide_arrow);
		final View mapLayout = findViewById(R.id.mapLayout);

		// Expanded map height from preferences, stored as a float and truncated to int.
		final int diplaySize = (int) preferences.getFloat("HEIGHT", 10);
		isListVisible = true;

		// Layout height at setup time, used as the map height while the list is shown.
		final int mapHeight = mapLayout.getLayoutParams().height;

		hideArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no points the arrow does nothing.
				if (!items.isEmpty()) { // só executa se estiver diferente de
										// vazio
					ResizeAnimation resizeAnimation = new ResizeAnimation(
							mapLayout);
					resizeAnimation.setDuration(500);
					// isListVisible changes only when an animation ends, so a tap during the 500
					// ms run picks its direction from the old state.
					if (!isListVisible) {
						resizeAnimation.setParams(diplaySize, mapHeight);
						resizeAnimation
								.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {
										hideArrow
												.animate()
												.rotationBy(180)
												.setDuration(400);

										final View layout = findViewById(R.id.map);
										View view = layout
												.findViewWithTag("infoWindow");
										// Remove o info view.
										if (view != null) {
											((ViewGroup) layout)
													.removeView(view);

											// Restores the first hidden marker found in markerMap,
											// which is normally the one hidden when the info view
											// opened.
											Iterator<Marker> iterator = markerMap
													.keySet().iterator();
											Marker m;
											while (iterator.hasNext()) {
												m = iterator.next();
												if (!m.isVisible()) {
													m.setVisible(true);
													break;
												}
											}

										}
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										isListVisible = true;
									}
								});

					} else {
						resizeAnimation.setParams(mapHeight, diplaySize);
						resizeAnimation
								.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {
										hideArrow
												.animate()
												.rotationBy(180)
												.setDuration(400);

										// Tira view e re-coloca o marker
										final View layout = findViewById(R.id.map);
										View view = layout
												.findViewWithTag("infoWindow");
										// Remove o info view.
										if (view != null) {
											((ViewGroup) layout)
													.removeView(view);
											Iterator<Marker> iterator = markerMap
													.keySet().iterator();
											Marker m;
											while (iterator.hasNext()) {
												m = iterator.next();
												if (!m.isVisible()) {
													m.setVisible(true);
													break;
												}
											}
										}
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										isListVisible = false;
									}
								});
					}

					mapLayout.startAnimation(resizeAnimation);
				}
			}
		});

		ListView listView = (ListView) findViewById(R.id.listViewMap);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only points with detail open the detail screen on a tap.
				if (items.get(position).hasDetail()) {
					Bundle bundle = new Bundle();
					Intent intent = new Intent(MapAbstract.this, MapaDetalhe.class);
					bundle.putString("id", items.get(position).getId());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}

		});
		// With no points, the list collapses at once through hideList.
		if (items.isEmpty()) {
			hideList();
		}

		// Adaptor para a lista de pontos de interesse.
		if (listView.getAdapter() != null) {
			Log.w("POIMAP", "Adapter atualizado ");
			((OrderAdapter) listView.getAdapter()).getData().clear();
			((OrderAdapter) listView.getAdapter()).getData().addAll(items);
			((OrderAdapter) listView.getAdapter()).notifyDataSetChanged();
		} else {
			Log.w("POIMAP", "Novo adapter criado");
			adaptor = new OrderAdapter(this, items);
			listView.setAdapter(adaptor);
		}

		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

		Bitmap icon = null;
		Timber.w("items pontos de interesse size : " + items.size());

		// Thumbnails use the same two-pass decode as addNewMarker; a null thumbnail or a missing
		// file leaves the default marker icon.
		for (int i = 0; i < items.size(); i++) {
			ItemPoint item = items.get(i);
			icon = null;
			if (item.getThumbnail() != null) {
				File file = new File(getFilesDir(), item.getThumbnail());
				if (file.exists()) {
					final String path = file.getPath();

					int width = mapUtils.dpToPx(30);
					int height = mapUtils.dpToPx(30);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					options.inSampleSize = Utils.calculateInSampleSize(options,
							width, height);
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(path, options);
					icon = Utils.resizeBitmap(bitmap, width, height);
				}
			}

			// Coordinates that fail to parse skip only this point's marker; if that point is the
			// first one, the camera is not moved.
			try {
				Marker marker;
				if (icon != null) {
					marker = mMap.addMarker(new MarkerOptions()
							.position(
									new LatLng(Double.parseDouble(item
											.getLatitude()), Double
											.parseDouble(item.getLongitude())))
							.snippet(MARKER_DUMMY)
							.icon(BitmapDescriptorFactory.fromBitmap(icon)));
				} else {
					marker = mMap
							.addMarker(new MarkerOptions()
									.position(
											new LatLng(Double
													.parseDouble(item
															.getLatitude()),
													Double.parseDouble(item
															.getLongitude())))
									.snippet(MARKER_DUMMY));
				}

				markerMap.put(marker, item.getId());

				// The camera centres on the first point in the list.
				if (i == 0) {
					LatLng location = new LatLng(Double.parseDouble(item
							.getLatitude()), Double.parseDouble(item
							.getLongitude()));
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location,
							DEFAULT_ZOOM));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Always returns false, so the map also performs its default click behaviour in addition
		// to the custom view.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker marker) {
				try {
					// ao clicar do marker
					// fazemos set visible para ele desaparecer e mostramos a
					// infoView personalizada
					if (marker.getSnippet().equalsIgnoreCase(MARKER_DUMMY)) {
						String id = markerMap.get(marker);
						// The marker hides while its info view covers the map; an outside touch or
						// the list controls show it again.
						marker.setVisible(false);

						LayoutInflater infoWindowInflater = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View vi = infoWindowInflater.inflate(
								R.layout.poi_info_window_marker, null);
						vi.setTag("infoWindow");
						// The view takes the full width and the layout height of the map
						// fragment's view.
						vi.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								(mapFragment.getView().getLayoutParams().height)));

						final BDHelper db = BDHelper.getHelper();
						final ItemPoint point = db.getOnePointRow(id);

						TextView title = (TextView) vi
								.findViewById(R.id.titletop);
						title.setText(point.getTitle());

						// calcula distancia
						final TextView distance = (TextView) vi
								.findViewById(R.id.distance);
						try {
							Location rest = new Location(point.getTitle());
							rest.setLatitude(Double.parseDouble(point
									.getLatitude()));
							rest.setLongitude(Double.parseDouble(point
									.getLongitude()));

							// Until a first fix exists myLocation is null, and the exception path
							// then shows the not-available text.
							Location loc = new Location("");
							loc.setLatitude(myLocation.latitude);
							loc.setLongitude(myLocation.longitude);

							float distanceMeters = loc.distanceTo(rest);
							// Same rounding as onLocationChanged: 850 m gives 8.5, which rounds to
							// 9, so "0.9km".
							distance.setText(((Math
									.round(distanceMeters / 1000.00f * 10.0f)) / 10.0d)
									+ "km");
						} catch (Exception e) {
							distance.setText(getString(R.string.nao_disponivel));
						}

						// imagem
						final ImageView image = (ImageView) vi
								.findViewById(R.id.imageView1);
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						String imageLink = point.getImageLink();
						if (imageLink != null && !imageLink.equals("")) {
							File file = new File(context.getFilesDir(), imageLink);
							if (file.exists()) {
								// Initialises the shared loader again if it is missing or not yet
								// set up.
								if (imageLoader == null
										|| !imageLoader.isInited()) {
									imageLoader = ImageLoader.getInstance();
									imageLoader
											.init(ImageLoaderConfiguration
													.createDefault(context));
								}

								// The image path is relative to the app files directory and is
								// loaded through a file URI.
								imageLoader.displayImage("file://"
										+ file.getPath(), image, options);
							}
						} else {
							image.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_launcher));
						}

						final View layout = findViewById(R.id.map);
						final ImageView infoButton = (ImageView) vi
								.findViewById(R.id.infoButton);

						if (point.hasDetail()) {
							infoButton.setVisibility(View.VISIBLE);
							vi.findViewById(R.id.infoWindow)
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Bundle bundle = new Bundle();
													Intent intent = new Intent(
															MapAbstract.this,
															MapaDetalhe.class);
													bundle.putString("id",
															point.getId());
													intent.putExtras(bundle);
													startActivity(intent);
													overridePendingTransition(
															R.anim.slide_out_right,
															R.anim.close_main);
												}
											});
						} else {
							infoButton.setVisibility(View.GONE);
						}

						// fecha e repoem marker
						vi.findViewById(R.id.outsideView).setOnTouchListener(
								new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										((ViewGroup) layout).removeView(vi);
										marker.setVisible(true);
										return false;
									}
								});

						vi.findViewById(R.id.direcoesButton)
						.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(
											View v) {
										try {
											// Opens a maps directions URL with the point's
											// coordinates as the destination; any failure, such as
											// no app to handle it, is ignored.
											Intent intent = new Intent(
													android.content.Intent.ACTION_VIEW,
													Uri.parse("http://maps.google.com/maps?daddr="
															+ point.getLatitude()
															+ ","
															+ point.getLongitude()));
											startActivity(intent);
										} catch (Exception e) {
										}
									}
								});
						((ViewGroup) layout).addView(vi);

					}
				}

				catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			}
		});
	}

	/**
	 * Stores the points and bounds so onNetworkAvailable can draw the track again, draws the two
	 * lines, marks both as visible in preferences, fits the camera to the bounds with 15 px
	 * padding and dismisses the progress dialog.
	 */
	@Override
	public void putGPXPointsinMap(List<LatLng> points, LatLngBounds bounds) {
		this.points = points;
		this.bounds = bounds;

		polygon = mMap.addPolyline(new PolylineOptions().addAll(points)
				.color(context.getResources().getColor(R.color.apptheme_color))
				.width(6));

		polygon2 = mMap
				.addPolyline(new PolylineOptions().addAll(points).color(
						Color.BLACK).width(3));

		// Atualiza.
		polygonVisible = true;
		polygonVisible2 = true;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("polygonVisible", polygonVisible);
		editor.putBoolean("polygonVisible2", polygonVisible2);
		editor.apply();

		// Move a camera para ficar responsivo aos bounds do rail
		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 15));
		if (this.progress != null) {
			this.progress.dismiss();
			this.progress = null;
		}
	}

	@Override
	public void putUserImageInMap(final String id, final LatLng latlng,
			final String hour, final String username, final String color,
			Bitmap image) {
		// An id that already has a marker is ignored, so repeated updates for the same user add
		// nothing until removeMarkers runs.
		if (markers.containsKey(id)) {
			Timber.e("VAI RETORNAR SEM ADICIONAR");
		} else {
			try {
				Marker marker;
				// With a bitmap the rounded icon is added at once; without one, the URL in color
				// is loaded and the marker is added in the load callback.
				if (image != null) {
					marker = mMap.addMarker(new MarkerOptions()
							.position(latlng)
							.snippet(hour)
							.icon(BitmapDescriptorFactory.fromBitmap(mapUtils
									.getRoundedBitmap(image))).title(username));

					markers.put(id, marker);
					countMarkers++;
				} else {
					ImageLoader imageLoader = ImageLoader.getInstance();
					if (!imageLoader.isInited())
						imageLoader
								.init(ImageLoaderConfiguration
										.createDefault(context));

					imageLoader.loadImage(color,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									Marker marker = mMap
											.addMarker(new MarkerOptions()
													.position(latlng)
													.snippet(hour)
													.icon(BitmapDescriptorFactory
															.fromBitmap(mapUtils
																	.getRoundedBitmap(loadedImage)))
													.title(username));

									markers.put(id, marker);
									countMarkers++;
								}
							});
				}

				// Caches the image argument for this id; in the loader path that argument is null.
				usersPicture.put(id, image);
				Timber.e("MARKERS KEYS DEPOIS size " + markers.keySet().size());
				Timber.e("COUNT " + countMarkers);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves the map's built-in buttons by editing their RelativeLayout rules; the views are looked
	 * up by id under the parent of the map container. The my-location layer is enabled only when a
	 * location permission is granted.
	 */
	private void setUpGoogleMapButtons() {
		Timber.w("MYLOCATIONBUTTON");

		// Os botões internos do mapa são obtidos pelos seus ids.
		int locationButtonID = Integer.parseInt("2");
		int toolbarButtonID = Integer.parseInt("4");
		View zoomButtons = (View) findViewById(R.id.map).getParent();

		View myLocationButton = zoomButtons.findViewById(locationButtonID);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) myLocationButton
				.getLayoutParams();

		// A rule value of 0 removes the rule and RelativeLayout.TRUE sets it, so the button moves
		// from the top edge to the bottom edge. With 10 dp right and bottom margins it ends up in
		// the bottom-right corner.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		rlp.setMargins(0, 0, mapUtils.dpToPx(10), mapUtils.dpToPx(10));

		// tirar toolbar do map
		View toolbarButton = zoomButtons.findViewById(toolbarButtonID);
		RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) toolbarButton
				.getLayoutParams();

		// Moves the toolbar to the bottom edge the same way; the 50 dp right margin places it to
		// the left of the my-location button.
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		myLocationButton.measure(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		rlp2.setMargins(0, 0, mapUtils.dpToPx(50), mapUtils.dpToPx(9));

		if (ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat
						.checkSelfPermission(this,
								android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setCompassEnabled(false);
		}
	}

	/**
	 * Fetches walking directions from the given location to DESTINATION_DEFAULT through
	 * GMapV2Direction, then draws a 3 px blue line and a marker at the destination.
	 */
	private void setUpRouteToLocation(Location location) {
		GMapV2Direction md = new GMapV2Direction();
		LatLng currentLocation = new LatLng(location.getLatitude(),
				location.getLongitude());

		Document doc = md.getDocument(currentLocation, DESTINATION_DEFAULT,
				"walking");
		ArrayList<LatLng> directionPoint = md.getDirection(doc);
		PolylineOptions rectLine = new PolylineOptions().width(3).color(
				Color.BLUE);

		for (int i = 0; i < directionPoint.size(); i++) {
			rectLine.add(directionPoint.get(i));
		}
		mMap.addPolyline(rectLine);
		mMap.addMarker(new MarkerOptions().position(DESTINATION_DEFAULT)
				.title(TITLE_DEFAULT));

		firstTimeRoute = false;
	}

	/**
	 * Moves a marker along the walking route. After 5 s, each tick removes the previous marker,
	 * centres the camera on the next point and adds a marker there, and the timer stops once every
	 * point has been used.
	 */
	private void setUpRouteToLocationTeste(LatLng location) {
		GMapV2Direction md = new GMapV2Direction();
		Document doc = md.getDocument(location, DESTINATION_DEFAULT,
				"walking");
		final ArrayList<LatLng> directionPoint = md.getDirection(doc);
		PolylineOptions rectLine = new PolylineOptions().width(3).color(
				Color.BLUE);

		// A one-element array lets the inner runnable replace the marker, since captured locals
		// must be final.
		final Marker[] markersDir = { null };

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Map calls are made on the UI thread because the Timer task runs on its own
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Timber.w("marcou**************************************************");
						Timber.w("Tamanho " + directionPoint.size());
						if (markersDir[0] == null) {
							mMap.animateCamera(CameraUpdateFactory
									.newLatLngZoom(directionPoint.get(0), DEFAULT_ZOOM));

							markersDir[0] = mMap
									.addMarker(new MarkerOptions().position(
											directionPoint.remove(0)).title(
											TITLE_DEFAULT));
						} else {
							markersDir[0].remove();
							mMap.animateCamera(CameraUpdateFactory
									.newLatLngZoom(directionPoint.get(0), DEFAULT_ZOOM));
							markersDir[0] = mMap
									.addMarker(new MarkerOptions().position(
											directionPoint.remove(0)).title(
											TITLE_DEFAULT));
						}

						if (directionPoint.size() == 0) {
							Timber.w("ZERO**************************************************");
							timer.purge();
							timer.cancel();
						}
					}
				});
			}
		}, 5000, (directionPoint.size() / 25) * 1000);

		firstTimeRoute = false;
	}

	/**
	 * Removes only the user markers from the map and the map of ids; point-of-interest markers are
	 * untouched.
	 */
	protected void removeMarkers() {
		for (Marker marker : markers.values())
			marker.remove();
		markers.clear();
		Timber.e("COUNT ANTES " + countMarkers);
		countMarkers = 0;
	}

	// VALIDAR SE É DOUBLE
	public static boolean isDoubleParse(String input) {
		boolean result = false;
		try {
			if (input != null) {
				Double.parseDouble(input);
				result = true;
			}
		} catch (NumberFormatException e) {
		}

		return result;
	}

	/**
	 * Collapses the list without a tap and sets the flag at once instead of on animation end. It
	 * takes the starting height from R.id.map and defaults the target height to 1024 here, where
	 * the toggle uses 10.
	 */
	private void hideList() {
		View mapLayout = findViewById(R.id.mapLayout);
		ImageView hideArrow = (ImageView) findViewById(R.id.hide_arrow);

		final View layout = findViewById(R.id.map);
		int mapHeight = layout.getLayoutParams().height;

		if (isListVisible) {
			View view = layout.findViewWithTag("infoWindow");

			if (view != null) {
				((ViewGroup) layout).removeView(view);
				Iterator<Marker> iterator = markerMap.keySet().iterator();
				Marker m;
				while (iterator.hasNext()) {
					m = iterator.next();
					if (!m.isVisible()) {
						m.setVisible(true);
						break;
					}
				}
			}

			hideArrow.animate().rotationBy(180).setDuration(400);
			final ResizeAnimation resizeAnimation = new ResizeAnimation(
					mapLayout);
			resizeAnimation.setDuration(500);
			resizeAnimation.setParams(mapHeight,
					(int) preferences.getFloat("HEIGHT", 1024));

			mapLayout.startAnimation(resizeAnimation);
			isListVisible = false;
		}
	}

	/**
	 * Wraps the base context with Calligraphy so inflated views get its font handling.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * List adapter over the point list, held by reference so callers can sort or refill it in
	 * place and then call notifyDataSetChanged. Creating one also dismisses the progress dialog.
	 */
	public class OrderAdapter extends BaseAdapter {
		private List<ItemPoint> items;
		private Context context;

		public OrderAdapter(Context context, List<ItemPoint> items) {
			this.context = context;
			this.items = items;
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
		}

		public List<ItemPoint> getData() {
			// With a null list it returns a new empty list that the adapter does not hold, so
			// changes to it are not shown.
			return items != null ? items : new ArrayList<ItemPoint>();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are recycled through convertView, and every field is set on each call so a
			// reused row keeps no old values.
			View v = convertView;
			if (v == null) {
				LayoutInflater li = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.row_poi_places, parent, false);
			}

			final ItemPoint item = items.get(position);

			TextView desc = (TextView) v.findViewById(R.id.restaurant_title);
			desc.setText(item.getTitle());

			desc = (TextView) v.findViewById(R.id.restaurant_description);
			// The literal text "null" is treated as a missing description.
			if (item.getDescricao() != null
					&& !item.getDescricao().equals("null"))
				desc.setText(item.getDescricao());
			else
				desc.setText("");

			desc = (TextView) v.findViewById(R.id.restaurant_distance);
			// -1 marks a distance that has not been computed.
			if (item.getCurrentDistance() != -1)
				desc.setText(item.getCurrentDistance() + " km");
			else
				desc.setText(getString(R.string.nao_disponivel));

			// BUTTON.
			LinearLayout detail_bt;
			// Closes any open info view and restores its marker, then zooms to level 16 on the
			// point when both coordinates parse.
			v.findViewById(R.id.botao_centrar).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final View layout = findViewById(R.id.map);
							View vi = layout.findViewWithTag("infoWindow");
							// Remove o info view.
							if (vi != null) {
								((ViewGroup) layout).removeView(vi);
								Iterator<Marker> iterator = markerMap.keySet()
										.iterator();
								Marker m;
								while (iterator.hasNext()) {
									m = iterator.next();
									if (!m.isVisible()) {
										Log.w("MAPA", "FOCUS");
										m.setVisible(true);
										break;
									}
								}
							}

							if (isDoubleParse(item.getLatitude()) 
									&& isDoubleParse(item.getLongitude())) {
								mMap.animateCamera(CameraUpdateFactory
										.newLatLngZoom(
												new LatLng(Double
														.parseDouble(item
																.getLatitude()),
														Double.parseDouble(item
																.getLongitude())),
												16));
							}
						}
					});

			detail_bt = (LinearLayout) v.findViewById(R.id.botao_detalhe);
			if (item.hasDetail()) {
				detail_bt.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the button's space, so rows stay aligned whether or not a point
				// has detail.
				detail_bt.setVisibility(View.INVISIBLE);
			}
			return v;
		}
	}

    /**
     * Chains two back office calls: a token response leads to getTraceUser, and its response runs
     * setLayout again; both response values are ignored.
     */
    Response.Listener traceUserListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            BO.getTraceUser(
                new Response.Listener() {

                    @Override
                    public void onResponse(Object user) {
                        try {
                            setLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            );
        }
    };
}
