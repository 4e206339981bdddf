/*
 * Runs beacon ranging in the background and turns a close beacon into either an opened screen or a
 * notification. onCreate toggles a RESTARTING_BT preference and switches Bluetooth off when that
 * key is absent, drops every stored per-beacon marker, and binds the application's BeaconManager.
 * The library then calls onBeaconServiceConnect, which registers the beacon layout, the range
 * notifier and ranging over all beacons. Each ranging result is reduced to its nearest beacon,
 * looked up in the local database and gated by a preference marker that startTimer later removes.
 * The add, update and remove helpers start or stop monitoring one stored beacon's region and keep
 * its region id in the database.
 */
package pt.aldalor.thesam.beacons;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemBeacon;
import pt.aldalor.thesam.notifications.activities.ContentNotification;

/**
 * Started service that binds the shared BeaconManager and ranges all nearby beacons. For the
 * nearest beacon within 5 metres it opens or notifies that beacon's info once per 2-minute
 * cooldown. instance holds the last created one for getInstance(). It is null until the first
 * onCreate and is not cleared in onDestroy.
 */
public class BeaconsMonitoringService extends Service implements BeaconConsumer {
    private static final String TAG = "BEACONS";

    /**
     * Obtained from App rather than created here, so the parser and notifier added to it stay on
     * that shared object unless removed.
     */
    private BeaconManager beaconManager;
    /**
     * Holds both the RESTARTING_BT flag and the per-beacon markers whose keys start with Beacon.
     */
    private SharedPreferences preferences;
    public static BeaconsMonitoringService instance;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        preferences = App.getInstance().getPreferences();

        // When RESTARTING_BT is absent it is stored as true and Bluetooth is switched off; when
        // present it is removed. Creations therefore alternate: the first sets the flag and
        // disables the adapter, the next clears the flag and leaves Bluetooth alone.
        if(!preferences.contains("RESTARTING_BT")){
            preferences.edit().putBoolean("RESTARTING_BT",true).apply();
            BluetoothAdapter.getDefaultAdapter().disable();
        }
        else{
            preferences.edit().remove("RESTARTING_BT").apply();
        }

        Log.d(TAG, "Beacons monitoring service created");
        App app = (App) getApplication();
        beaconManager = app.getBeaconManager();
        // Binding is asynchronous: parser, notifier and ranging setup wait for
        // onBeaconServiceConnect, so nothing is ranged yet when onCreate returns.
        beaconManager.bind(this);

        instance = this;

        // Removes every key containing Beacon, which drops markers left by an earlier run so those
        // beacons can fire again at once; any other preference whose name contains Beacon is
        // removed too.
        for(String key : preferences.getAll().keySet()){
            if(key.contains("Beacon")) preferences.edit().remove(key).apply();
        }
    }

    public static BeaconsMonitoringService getInstance() { return instance;}

    @Override
    public void onDestroy() {
        if (beaconManager != null) {
            // The manager is the application's, so the next creation would otherwise range with
            // this service's notifier as well.
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
            Log.d(TAG, "Beacons monitoring service destroyed");
        }
    }

    /**
     * Tapping opens ContentNotification with the info id. Request code 0 with FLAG_UPDATE_CURRENT
     * reuses one PendingIntent and replaces its Id extra, and notification id 0 makes each call
     * replace the previous notification, so only the latest beacon's notification is shown.
     */
    public void showNotification(String title, String message, String infoId){
        Intent notifyIntent = new Intent(this, ContentNotification.class);
        notifyIntent.putExtra("Id", infoId);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.e("beacon","showing notification");
        // The vibrate pattern waits 1000 ms, vibrates for 1000 ms, then pauses for 1000 ms.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(title)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{1000,1000,1000})
                        .setContentIntent(pendingIntent);


        mBuilder.getNotification().flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, mBuilder.build());
    }


    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive()) ||

                (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn());
    }

    /**
     * Scans the running processes for one with foreground importance whose name equals this
     * package, ignoring case; returns false when none matches.
     */
    public boolean isAppInForeground() {
        Boolean foreground = false;

        ActivityManager activityManager = (ActivityManager) getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                if(getInstance().getPackageName().equalsIgnoreCase(appProcess.processName)) {
                    foreground = true;
                }
            }
        }
        return (foreground);
    }

    /**
     * Launches MainActivity directly with the beacon's info id and name; FLAG_ACTIVITY_NEW_TASK is
     * needed because a service has no task of its own to start an activity in.
     */
    public void openInfo(ItemBeacon beacon){
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.putExtra("Id", beacon.getInfoId());
        notifyIntent.putExtra("beacon_name", beacon.getName());
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(notifyIntent);
    }

    /**
     * The region id is the beacon id plus the current time in milliseconds, so each call makes a
     * fresh id: beacon id ABC at time 1000 gives ABC1000. The region matches id1 to the beacon id,
     * id2 to major and id3 to minor. The id is stored on the beacon and saved with createOrUpdate
     * so removeMonitoringBeacon can rebuild the region later; it is saved even when starting
     * monitoring throws RemoteException.
     */
    public void addMonitoringBeacon(ItemBeacon currentBeacon) {
        Calendar cal = Calendar.getInstance();
        String regionIdentifier = currentBeacon.getBeaconId()+cal.getTimeInMillis();

        Region region = new Region(regionIdentifier, Identifier.parse(currentBeacon.getBeaconId()),Identifier.parse(currentBeacon.getMajor()), Identifier.parse(currentBeacon.getMinor()));
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        }
        catch (RemoteException e) {e.printStackTrace();}

        currentBeacon.setRegionId(regionIdentifier);


        BDHelper.getHelper().getBeaconDao().createOrUpdate(currentBeacon);

        Log.e("BEACON","Adicionei o beacon " +currentBeacon.getName()+" com regionID "+regionIdentifier );

    }

    /**
     * Works like addMonitoringBeacon but keeps the caller's region id instead of making a new one,
     * then stores that id on the beacon.
     */
    public void updateMonitoringBeacon(String regionId, ItemBeacon currentBeacon) {
        Region region = new Region(regionId, Identifier.parse(currentBeacon.getBeaconId()),Identifier.parse(currentBeacon.getMajor()), Identifier.parse(currentBeacon.getMinor()));
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        }
        catch (RemoteException e) {e.printStackTrace();}

        currentBeacon.setRegionId(regionId);

        BDHelper.getHelper().getBeaconDao().createOrUpdate(currentBeacon);

        Log.e("BEACON","Atualizei o beacon " +currentBeacon.getName()+" com regionID "+currentBeacon.getRegionId() );


    }

    /**
     * Looks the beacon up with its arguments in uuid, minor, major order and rebuilds its region
     * from the stored region id and identifiers to stop monitoring it. The database row is left in
     * place, and a beacon not found is silently ignored.
     */
    public void removeMonitoringBeacon(String uuid, String minor, String major, BDHelper db) {
        ItemBeacon currentBeacon = db.getBeacon(uuid, minor, major);
        if(currentBeacon != null) {
            Region region = new Region(currentBeacon.getRegionId(), Identifier.parse(currentBeacon.getBeaconId()),Identifier.parse(currentBeacon.getMajor()), Identifier.parse(currentBeacon.getMinor()));
            try {
                beaconManager.stopMonitoringBeaconsInRegion(region);
            }
            catch (RemoteException e) {e.printStackTrace();}

            Log.e("BEACON","Removi o beacon " +currentBeacon.getName()+" com regionID "+currentBeacon.getRegionId() );
        }
    }


    /**
     * Sleeps 120000 ms, two minutes, on a background thread, then removes the marker so the beacon
     * can trigger again. THREAD_POOL_EXECUTOR lets several timers run at once; on the default
     * serial executor each would wait for the one before it. If the sleep is interrupted the
     * marker stays until the next onCreate clears Beacon keys.
     */
    private void startTimer(final String beaconPreferencesName){
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params){
                try {
                    Thread.sleep(120000);
                    Log.e(TAG," LIMPAR PREFS "+beaconPreferencesName);
                    preferences.edit().remove(beaconPreferencesName).apply();
                }
                catch (InterruptedException e) {e.printStackTrace();}
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onBeaconServiceConnect() {
        // Adds a layout whose frame must carry 0215 at bytes 2-3; bytes 4-19, 20-21 and 22-23
        // become id1, id2 and id3, and byte 24 gives the power used for distance estimates. The
        // code below treats id2 as major and id3 as minor.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        Log.e("Monitoring",BDHelper.getHelper().getBeacons().size()+" beacons");

        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Log.e("range",beacons.size()+" beacons in region "+region.getUniqueId());
                // An empty ranging pass does nothing; otherwise the first beacon seen starts as
                // nearest.
                if(beacons.size()>0){
                    Iterator<Beacon> iterator = beacons.iterator();
                    Beacon nearestBeacon = iterator.next();
                    /* Compare the distance values and take the nearest beacon */

                    while(iterator.hasNext())
                    {
                        Beacon currentBeacon = iterator.next();
                        // Strictly less than, so on a tie the beacon seen earlier stays nearest.
                        if(currentBeacon.getDistance()<nearestBeacon.getDistance())
                        {
                            nearestBeacon = currentBeacon;
                        }
                    }
                    Log.i(TAG, "The nearest beacon I see is about " + nearestBeacon.getDistance() + " meters away. "+nearestBeacon.getId2());

                    // Beacons at 5 m or farther are ignored; getDistance is an estimate, so the
                    // cut-off is approximate.
                    if(nearestBeacon.getDistance()<5){
                        // Marker key built from major then minor, e.g. major 12 and minor 7 give
                        // Beacon127; the Beacon prefix is what the cleanup in onCreate matches.
                        final String beaconPreferencesName="Beacon"+nearestBeacon.getId2()+""+nearestBeacon.getId3();

                        // A stored marker means this beacon already fired within the last 2
                        // minutes, so it is ignored.
                        if(!preferences.contains(beaconPreferencesName)){
                            // The lookup passes id1 upper-cased as the uuid, then minor (id3) and
                            // major (id2), the same argument order removeMonitoringBeacon uses. A
                            // beacon not in the database sets no marker, so it is looked up again
                            // on the next ranging pass.
                            final ItemBeacon beacon=BDHelper.getHelper().getBeacon(nearestBeacon.getId1().toString().toUpperCase(), ""+nearestBeacon.getId3(), ""+nearestBeacon.getId2());
                            if(beacon != null){
                                Log.e("beacon","Not null");
                                // Only the key's presence is checked later; the stored major
                                // number is not read. The marker is written before the screen or
                                // notification so the following ranging passes skip this beacon
                                // until the timer clears it.
                                preferences.edit().putInt(beaconPreferencesName,Integer.parseInt(beacon.getMajor())).apply();

                                startTimer(beaconPreferencesName);

                                // With the app in the foreground the info screen opens
                                // immediately; otherwise a notification carries the info id to
                                // ContentNotification.
                                if(isAppInForeground()){
                                    openInfo(beacon);
                                }else{
                                    showNotification(getString(R.string.app_name),beacon.getName(), beacon.getInfoId());
                                }
                            }
                        }

                    }
                }

            }

        });

        try {
            // Null identifiers match every beacon, so this single region ranges all beacons in
            // range and the notifier above receives them together.
            beaconManager.startRangingBeaconsInRegion(new Region("regionId123", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
}
