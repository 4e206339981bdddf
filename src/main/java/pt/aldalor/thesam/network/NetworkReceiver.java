/*
 * Reacts to connectivity and Wi-Fi state broadcasts by keeping the location tracing service in
 * step with network access. When the device is online and the user is registered, it reschedules
 * TraceService through an alarm if the "inService" flag is set and GPS is on, and otherwise clears
 * that flag. When the device goes offline while the flag is set, it stops the service but leaves
 * the flag in place.
 */
package pt.aldalor.thesam.network;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.map.TraceService;

import timber.log.Timber;

public class NetworkReceiver extends BroadcastReceiver {

    public NetworkReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {

        Timber.e("NET IS CALLED");

        SharedPreferences preferences = App.getInstance().getPreferences();

        if (intent.getAction().matches(ConnectivityManager.CONNECTIVITY_ACTION)
                || intent.getAction().matches(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

            boolean status = NetworkUtil.isConnectedToInternet(context);

            if (status) {

                if (preferences.getBoolean("REGISTADO", false)) {

                    if ( preferences.getBoolean("inService", false) && verifyGPS(context)) {
                        startNotification(context);

                    } else {

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("inService" , false);
                        editor.apply();

                    }
                }
            } else if (preferences.getBoolean("inService" , false)) {
                Intent traceService = new Intent(context, TraceService.class);
                context.stopService(traceService);

            }
        }
    }

    /**
     * Cancelling first drops any pending alarm for the same PendingIntent (request code 1).
     * Setting the new alarm for time 0, which is already in the past, makes it fire at once and
     * wake the device.
     */
    protected void startNotification(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE );
        Intent traceService = new Intent(context, TraceService.class);
        PendingIntent pi = PendingIntent.getService(context, 1, traceService, 0);

        am.cancel(pi);
        am.set( AlarmManager.RTC_WAKEUP, 0, pi);

    }

    /**
     * Only the GPS provider is checked; network-based location does not count.
     */
    private boolean verifyGPS(Context context) {

        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE );

        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

    }

}
