/*
 * Downloads one user's image on a background thread, following HTTP redirects by hand, and sizes
 * it to a 30dp box through MapUtils. It then passes the image, with the user's id, position, hour,
 * name and color, to an IMap listener on the UI thread. The URL fetched is the one passed as
 * color. doInBackground stores the result in the image field, and onPostExecute hands it over as
 * it is, which is null when the download failed.
 */
package pt.aldalor.thesam.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import timber.log.Timber;

/**
 * Async task to get user image
 */
public class LoadUserImageAsync extends AsyncTask<Void, Void, Void> {

    private IMap listener = null;

    private Bitmap image;
    private String id;
    private LatLng latlng;
    private String hour;
    private String username;
    private String color;
    /**
     * Built in the constructor from the Activity, to convert dp sizes to pixels and to resize the
     * bitmap.
     */
    private MapUtils mapUtils;

    /**
     * Constructor
     *
     * @param id
     * @param latlng
     * @param hour
     * @param name
     * @param color
     * @param listener
     * @param context
     */
    public LoadUserImageAsync(String id, LatLng latlng, String hour, String name, String color, IMap listener, Activity context) {
        this.listener = listener;
        this.id = id;
        this.latlng = latlng;
        this.hour = hour;
        this.username = name;
        this.color = color;
        mapUtils = new MapUtils(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reset so that any IOException leaves the callback receiving a null image.
        image = null;

        URL url;
        try {
            url = new URL(this.color);
            // Starting at 301 forces the first pass of the loop. Each pass makes one request and
            // counts down retries, so at most four requests are made, and a 3xx reply's Location
            // header becomes the next URL. Example: two redirects followed by a 200 take three
            // passes.
            int responseCode = 301;
            int retries = 4;
            URLConnection urlConnection = null;
            // follow redirects manually, up to a limited number of hops
            while (retries > 0 && responseCode / 100 == 3) {
                urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(30000); // 30 seconds
                ((HttpURLConnection) urlConnection).setInstanceFollowRedirects(false);
                responseCode = ((HttpURLConnection) urlConnection).getResponseCode();

                if (responseCode / 100 == 3) {
                    String loc = urlConnection.getHeaderField("Location");
                    url = new URL(loc);
                }
                retries--;
            }
            InputStream input = urlConnection.getInputStream();
            // 30dp converted to pixels, used for both width and height.
            int w = mapUtils.dpToPx(30);
            int h = mapUtils.dpToPx(30);
            Bitmap b = BitmapFactory.decodeStream(urlConnection.getInputStream(), null, null);
            image = mapUtils.resizeBitmapFit(b, w, h);

            input.close();
            Timber.e("VEIO AO LOADUSER " + username + " e ficou com image " + (image != null));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Called even when image is null, so the listener must accept a missing bitmap.
        listener.putUserImageInMap(id, latlng, hour, username, color, image);
    }


}
