/*
 * Starts and stops the beacon service as Bluetooth changes state. When the adapter reports off, a
 * running service is stopped and, if RESTARTING_BT is true in APP_PREFERENCES, Bluetooth is
 * enabled again and the flag set to false. Any other state starts the service, provided it is not
 * already running and the database holds at least one beacon.
 */
package pt.aldalor.thesam.beacons;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemBeacon;

public class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // EXTRA_STATE falls back to -1 when missing; only STATE_OFF is handled specially, so
            // turning on, on, turning off and -1 all take the default branch.
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    if(isMyServiceRunning(context, BeaconsMonitoringService.class)){
                        context.stopService(new Intent(context, BeaconsMonitoringService.class));
                        Log.e("BEACON","BLUETHOOT OFF");

                        SharedPreferences sp = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
                        // The flag is honoured only while the service was running; re-enabling
                        // makes the adapter report new states, which can start the service again
                        // through the default branch.
                        if(sp.getBoolean("RESTARTING_BT",false)){
                            BluetoothAdapter.getDefaultAdapter().enable();
                            sp.edit().putBoolean("RESTARTING_BT",false).apply();
                        }
                    }
                    break;
                default:
                    if(!isMyServiceRunning(context, BeaconsMonitoringService.class) && hasBeacons(context)){
                        context.startService(new Intent(context, BeaconsMonitoringService.class));
                        Log.e("BEACON","BLUETHOOT ON");
                    }
                    break;
            }
        }
    }

    /**
     * Compares class names against every running service the system reports.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasBeacons(Context context){
        // Opens a new BDHelper on each call; a null or empty list counts as no beacons.
        BDHelper db = new BDHelper(context);
        List<ItemBeacon> beaconList = db.getBeacons();
        if(beaconList == null || beaconList.isEmpty()){
            return false;
        }
        else{
            return true;
        }
    }
}
