/*
 * Holds the process-wide services the rest of the app reaches through getInstance(). onCreate
 * stores the singleton and sets up preferences, logging, fonts and the image loader before any
 * activity runs. The back office and the Volley queue are built lazily on first use, under a lock.
 * The queue's URL rewriter sends every request through backendUrl, so redirecting traffic to
 * another host is decided in one place. Beacon monitoring starts only after both the location
 * permission check and the Bluetooth check pass.
 */
package pt.aldalor.thesam;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.altbeacon.beacon.BeaconManager;

import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.beacons.BeaconsMonitoringService;
import pt.aldalor.thesam.services.BackOffice;
import timber.log.Timber;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: shared preferences, the back office, the database and one Volley request queue.
 * When the system property "thesam.backend" is set (e.g. http://127.0.0.1:8080), every request is
 * sent to that base with the same path and query.
 */
public class App extends Application {

    public static final String PREFERENCES = "APP_PREFERENCES";

    /**
     * Set in onCreate, so getInstance returns null if it is called before the Application has been
     * created.
     */
    private static App instance;
    /**
     * Static and written only through setActivityStatus; ARActivity sets it true in onResume and
     * false in onPause.
     */
    private static boolean activityVisible;

    private SharedPreferences preferences;
    private RequestQueue requestQueue;
    private BackOffice bo;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // MODE_PRIVATE keeps the preferences file readable by this app only.
        preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // onCreate runs once per process, so one tree is planted; planting a second one would make
        // Timber log each message twice.
        Timber.plant(new Timber.DebugTree());
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("Font/Gotham-Book.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        // The image loader must be initialised before any image is requested, and this runs before
        // the first activity.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * The lock makes two threads asking at once still share a single BackOffice instead of each
     * building one.
     */
    public synchronized BackOffice getBO() {
        if (bo == null) {
            bo = new BackOffice(this);
        }
        return bo;
    }

    /**
     * Nothing is cached here; each call asks BDHelper for its own shared helper.
     */
    public BDHelper getDatabase() {
        return BDHelper.getHelper();
    }

    /**
     * Synchronized so the queue is created exactly once; Volley.newRequestQueue also starts it, so
     * requests added afterwards are dispatched at once.
     */
    public synchronized <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return backendUrl(originalUrl);
                }
            }));
        }
        requestQueue.add(request);
    }

    /** The URL itself, or, when "thesam.backend" is set, that base with the URL's path and query. */
    public static String backendUrl(String originalUrl) {
        // Read on every call, so setting or clearing the property affects the next request without
        // rebuilding the queue.
        String backend = System.getProperty("thesam.backend");
        if (backend == null || backend.isEmpty()) {
            return originalUrl;
        }
        // Only spaces are encoded, and only when the URL is being rewritten.
        String url = originalUrl.replace(" ", "%20");
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return backend + (path < 0 ? "" : url.substring(path));
    }

    public static void setActivityStatus(boolean visible) {
        activityVisible = visible;
    }

    public boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on devices with no Bluetooth hardware, which counts as
        // disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Starts the beacon monitoring service when Bluetooth is on and location may be used. */
    public boolean startBeaconsService() {
        // Before Android M, permissions are granted at install time, so the runtime check is
        // skipped there.
        boolean located = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!located || !isBluetoothEnabled()) {
            return false;
        }
        // The return value only means the start was requested; the service's own startup is not
        // awaited.
        startService(new Intent(this, BeaconsMonitoringService.class));
        return true;
    }

    public BeaconManager getBeaconManager() {
        // AltBeacon hands back the same manager for the whole application on every call.
        return BeaconManager.getInstanceForApplication(this);
    }
}
