/*
 * Exercises the app's beacon features under Robolectric: the admin-side beacon sync, the
 * monitoring service the app starts after it, what the nearest beacon triggers and the Bluetooth
 * state receiver. Each test opens the main activity, waits for the monitoring service to be
 * started, then plays the scanner by handing the library's range notifiers hand-built beacons
 * whose distance is their signal over ten. Fake running-service and process lists stand in for the
 * system's answers on whether the service runs and whether the app is in the foreground.
 */
package pt.aldalor.thesam.notifications;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.app.AlertDialog;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.TestSupport;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemBeacon;
import pt.aldalor.thesam.beacons.BeaconsMonitoringService;
import pt.aldalor.thesam.notifications.activities.ContentNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Beacons: the sync, the monitoring service, the nearest beacon's content and the Bluetooth receiver. */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest extends TestSupport {

    /**
     * Every test beacon and admin row uses this one identifier; the store keys beacons by its
     * upper-case form, as the lookups below show.
     */
    private static final String UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
    private Application app;

    /**
     * Runs before each test so the app sees coarse location granted, Bluetooth LE present and the
     * adapter switched on.
     */
    @Before
    public void bluetoothDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the library keeps one manager per process; each test's app gets its own
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        // the scanner's part: the distance of a sighting, here a tenth of its signal in metres
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi / 10.0);
    }

    @Test
    public void theSyncStoresBeaconsAndHandsThemToTheMonitoringService() throws Exception {
        openMain();
        // The first sync, run on opening the main activity, yields two stored beacons.
        assertEquals(2, BDHelper.getHelper().getBeacons().size());
        startedService();
        BeaconManager manager = App.getInstance().getBeaconManager();
        assertEquals("regionId123", manager.getRangedRegions().iterator().next().getUniqueId());
        assertFalse(manager.getRangingNotifiers().isEmpty());

        // The service is reported running here, so the later syncs can hand their changes to it.
        running(true);
        admin("beacons", "{\"ROW_ID\": 3, \"UUID\": \"" + UUID + "\", \"NAME\": \"Palco\", \"MINOR\": \"7\", \"MAJOR\": \"0\","
                + " \"OPTION1\": \"\", \"OPTION2\": \"\", \"OPTION3\": \"\", \"OPTION4\": \"\", \"INFOID\": \"4\"}");
        sync();
        // Row 3 is looked up by upper-case identifier, minor 7 and major 0, matching the MINOR and
        // MAJOR fields sent above.
        ItemBeacon palco = BDHelper.getHelper().getBeacon(UUID.toUpperCase(), "7", "0");
        assertTrue(regions(manager).contains(palco.getRegionId()));

        // Deleting the row and syncing again removes both the stored beacon and its monitored
        // region.
        delete("beacons/3");
        sync();
        assertNull(BDHelper.getHelper().getBeacon(UUID.toUpperCase(), "7", "0"));
        assertFalse(regions(manager).contains(palco.getRegionId()));
    }

    @Test
    public void theNearestBeaconOpensItsContentInTheForegroundAndNotifiesInTheBackground() throws Exception {
        MainActivity main = openMain();
        startedService();

        // At -30 the beacon lies at 3 metres; with the app in the foreground this starts an
        // activity instead of posting a notification.
        range(beacon("101", "1", -30));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("Bem-vindo à Praça Central!", opened.getStringExtra("beacon_name"));
        // onNewIntent is protected, so it is called by reflection with the intent the beacon
        // started.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, opened));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("'Bem-vindo à Praça Central!'", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ContentNotification content = Robolectric.buildActivity(ContentNotification.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The title is polled because the beacon's info only appears after a wait.
        waitFor("the beacon's info", () -> "Perguntas frequentes".equals(text(content, R.id.title)));

        // An intent flagged as coming from the trace service must not bring up a beacon dialog
        // whose text is the quoted word null.
        Intent trace = new Intent(app, MainActivity.class).putExtra("FROM_TRACE_SERVICE", true);
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, trace));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            assertFalse("an empty beacon dialog", message != null && "'null'".equals(message.getText().toString()));
        }

        // From here the app process reports background importance, so the next sighting posts a
        // notification.
        background();
        range(beacon("102", "1", -20));
        assertEquals("Conheça a Padaria do Largo", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("3", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("Id"));
    }

    @Test
    public void onlyTheNearestBeaconUnderFiveMetresFiresOnceEveryCooldown() throws Exception {
        admin("beacons", "{\"ROW_ID\": 3, \"UUID\": \"" + UUID + "\", \"NAME\": \"Palco\", \"MINOR\": \"7\", \"MAJOR\": \"0\","
                + " \"OPTION1\": \"\", \"OPTION2\": \"\", \"OPTION3\": \"\", \"OPTION4\": \"\", \"INFOID\": \"4\"}");
        openMain();
        startedService();
        background();

        // 101 is at 6 metres, past the five-metre limit, and 999 at 1 metre matches no stored
        // beacon, so nothing is posted.
        range(beacon("101", "1", -60), beacon("999", "1", -10));
        assertNull(notification());
        // 101 is at 4 metres and 102 at 3, so only the nearer 102 fires.
        range(beacon("101", "1", -40), beacon("102", "1", -30));
        assertEquals("3", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("Id"));
        Notification first = notification();
        // 102 again, now at 1 metre, is still inside its cooldown and does not repost.
        range(beacon("102", "1", -10));
        assertSame(first, notification());
        // 101 fires on its own, since the cooldown is kept per beacon.
        range(beacon("101", "1", -40));
        assertEquals("1", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("Id"));

        // Palco at 2 metres fires once, and the same sighting right after is held back.
        range(beacon("7", "0", -20));
        Notification palco = notification();
        assertEquals("Palco", palco.extras.getString(Notification.EXTRA_TEXT));
        range(beacon("7", "0", -20));
        assertSame(palco, notification());
    }

    @Test
    public void bluetoothStateChangesStartAndStopTheService() throws Exception {
        openMain();
        startedService();
        // By now the adapter reports off, although the setup switched it on.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        running(true);
        // With the service reported running, a switch-off broadcast stops the service and leaves
        // the adapter enabled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BeaconsMonitoringService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        running(false);
        // With the service reported stopped, a switch-on broadcast starts it again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BeaconsMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Creates the monitoring service that the app started after the beacon sync. */
    private BeaconsMonitoringService startedService() throws Exception {
        // A one-element array lets the lambda record the intent it finds.
        final Intent[] started = new Intent[1];
        waitFor("the monitoring service to start", () -> {
            // Each call takes an intent off the started-services queue, so intents for other
            // services are dropped while searching.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent() != null && BeaconsMonitoringService.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        // Only create() runs, so the service's onCreate sets up ranging on the shared beacon
        // manager.
        return Robolectric.buildService(BeaconsMonitoringService.class, started[0]).create().get();
    }

    /** Plays the scanner: hands the library's range notifiers one ranging cycle. */
    private void range(Beacon... beacons) {
        // Each notifier gets its own mutable copy of the list, and the region carries the same
        // unique id the app ranges.
        for (RangeNotifier notifier : App.getInstance().getBeaconManager().getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(beacons)), new Region("regionId123", null, null, null));
        }
    }

    private static Beacon beacon(String minor, String major, int rssi) {
        // Beacons use the test identifier and a fixed tx power; only the signal decides the
        // distance, through the calculator set before each test.
        return new Beacon.Builder().setId1(UUID).setId2(major).setId3(minor).setRssi(rssi).setTxPower(-59).build();
    }

    /**
     * The app posts under id 0, so a new post replaces the old one; assertSame on this result
     * shows that nothing was reposted.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private void background() {
        // The process list holds only the app, marked background, so the app can tell it is not in
        // the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /**
     * The running-services list holds the monitoring service or nothing, so the app's check on
     * whether it runs gets the wanted answer.
     */
    private void running(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, BeaconsMonitoringService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(
                running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    private void sync() throws Exception {
        final boolean[] done = new boolean[1];
        // The callback fires once the sync's response has come in; the wait returns only then.
        App.getInstance().getBO().getUpdatesAndDeletesBeacons(response -> done[0] = true);
        waitFor("the beacon sync", () -> done[0]);
    }

    /**
     * Only the regions' unique ids are collected, which is how beacon rows are matched to
     * monitored regions.
     */
    private static List<String> regions(BeaconManager manager) {
        List<String> ids = new ArrayList<>();
        for (Region region : manager.getMonitoredRegions()) ids.add(region.getUniqueId());
        return ids;
    }
}
