/*
 * Background service that keeps the device's latest location and posts it to the back office at a
 * fixed period. onCreate connects a GoogleApiClient whose callbacks request fused location
 * updates, which onLocationChanged stores in myCoords. onCreate also starts a thread that sleeps
 * TIME_GPS seconds and signals handler, which calls getLocations to send myCoords. An ongoing
 * notification with id 1 is shown while the service runs, and onDestroy stops the loop, cancels
 * that notification and ends location updates.
 */
package pt.aldalor.thesam.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.services.BackOffice;

import timber.log.Timber;

public class TraceService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private long time;
    private LatLng myCoords;
    private GoogleApiClient mGoogleApiClient;
    private Thread thread;
    private Handler handler;
    private BackOffice BO;
    private SharedPreferences preferences;
    /**
     * Loop flag for the worker thread; onDestroy clears it before interrupting, so the loop ends
     * instead of resuming after the interrupt.
     */
    private boolean running = true;
    private NotificationManager mNotificationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is never read.
        return START_STICKY;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();

        Timber.e("onCreate");
        buildGoogleApiClient();
        mGoogleApiClient.connect();

        preferences = App.getInstance().getPreferences();
        // TIME_GPS is a string of seconds: the default "15" gives 15000 ms, which is used both as
        // the sleep between uploads and as the location request interval; a non-numeric value
        // throws here.
        time = Long.parseLong(preferences.getString("TIME_GPS", "15")) * 1000;
        Timber.w("Weather : " + time);

        BO = App.getInstance().getBO();

        // The handler is created on the service's main thread with no Looper argument, so
        // handleMessage, and with it the upload, runs on that thread; the message content is
        // ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                getLocations();
            }
        };

        thread = new Thread() {
            @Override
            public void run() {
                Timber.w("Thread Run");
                if (running) {
                    // Each pass sleeps for time and then signals one upload; an interrupt that
                    // arrives while running is still true is logged and the loop goes on.
                    while (running) {
                        Timber.w("Thread - START THREAD");
                        try {
                            Timber.w("Time - " + time);
                            sleep(time);
                            handler.sendEmptyMessage(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        thread.start();
        showNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Timber.w("onDestroy");
        running = false;
        stopThread();

        if (mNotificationManager != null) {
            // Id 1 matches the notify call in showNotification.
            mNotificationManager.cancel(1);
        }
        // Updates are removed only while connected, but disconnect is called either way.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        Timber.w("running - " + running);
    }

    private void stopThread() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void getLocations() {
        Timber.w("gps mandar coord " + myCoords);
        // Nothing is sent until the first fix arrives; after that the last known position is sent
        // again on each tick even if it has not changed, with no response listener.
        if (myCoords != null) {
            BO.postCoordinate(myCoords, null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Timber.e("Location = " + location);

        myCoords = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Updates are requested only if fine or coarse location permission is granted; without
        // either, myCoords stays null and getLocations never posts.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Balanced-accuracy updates at the TIME_GPS interval, accepting fixes as often as
            // every 10 seconds.
            LocationRequest mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(time)
                    .setFastestInterval(10000);

            Timber.e("Connected");
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Timber.e("Connection suspended");
        // A suspended connection is reconnected at once, while a failed one is only logged.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.e("Connection failed: " + "ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
    }

    private void showNotification() {
        // build notification
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                getApplicationContext())
                .setSmallIcon(R.drawable.ic_speaker_phone_white_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notificationMessage))
                .setLargeIcon(icon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        Intent newIntent;
        // Needs preferences, which onCreate reads before calling this. Either value of
        // IS_FRIENDS_TRACE opens MainActivity, and the FROM_TRACE_SERVICE extra is set to true.
        if (preferences.getString("IS_FRIENDS_TRACE", "FALSE").equalsIgnoreCase("TRUE")) {
            newIntent = new Intent(getApplicationContext(), MainActivity.class);
        } else {
            newIntent = new Intent(getApplicationContext(), MainActivity.class);
        }

        Bundle b = new Bundle();
        b.putBoolean("FROM_TRACE_SERVICE", true);
        newIntent.putExtras(b);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 1,
                newIntent, 0);

        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }
}
