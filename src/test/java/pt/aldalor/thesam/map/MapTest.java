/*
 * Robolectric tests reach the map screens from MainActivity's directions entry and the main menu.
 * They cover permission gating, the travel-mode screen, the public and friends maps, background
 * tracing and the AR views. Play services and the fused location provider are replaced by
 * ShadowPlayServices and ShadowFusedLocation. The tests drive their static fields (listeners, last
 * and Client.connected), and closeScreens resets them after each test. Robolectric does not run an
 * activity that another screen starts, so opened() reads the started intent and builds the
 * activity itself, keeping its controller in screens for teardown. Back-office data is changed
 * through admin(...) before the screens fetch it.
 */
package pt.aldalor.thesam.map;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.MuralMenu;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.TestSupport;
import pt.aldalor.thesam.augmented_reality.ARActivity;
import pt.aldalor.thesam.augmented_reality.AROverlayView;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemPoint;
import pt.aldalor.thesam.lists.SmallRowsList.DetailFragment;
import pt.aldalor.thesam.vuforia.VideoPlayback.app.VideoPlayback.VideoPlayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The maps as a user reaches them from the main menu's directions entry, tracing, and augmented reality. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Client.class, ShadowFusedLocation.class})
public class MapTest extends TestSupport {

    // Controllers of every activity built in a test, so closeScreens can pause, stop and destroy
    // them.
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Test
    public void directionsButtonsOpenTheirScreensAfterThePermissionAnswer() throws Exception {
        MainActivity main = openMain();
        Fragment directions = directions(main);
        click(directions, R.id.call_bt);
        // answer replies to the pending permission request. A denial shows acess_denied and starts
        // no activity.
        answer(main, false);
        assertEquals(main.getString(R.string.acess_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        click(directions, R.id.call_bt);
        answer(main, true);
        // IS_FRIENDS_TRACE is not set in this test, and the call button leads to TraceFriendsMap.
        assertEquals(TraceFriendsMap.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(directions, R.id.facebook_bt);
        answer(main, true);
        assertEquals(ARActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The e-mail button asks for no permission and pushes the ComoChegar fragment.
        click(directions, R.id.email_bt);
        waitFor("the directions screen", () -> top(main) instanceof ComoChegar);
    }

    @Test
    public void comoChegarShowsEachTravelModeOrSemInformacao() throws Exception {
        // Rows like the train's for three more modes; the bus has none.
        JSONArray infos = rows("infos");
        // Cloned rows take ROW_IDs from 100 upwards so they don't collide with the seeded ones.
        int id = 100;
        for (int i = 0; i < infos.length(); i++) {
            if (infos.getJSONObject(i).getString("TITLE").equals("DE COMBOIO")) {
                for (String mode : new String[]{"A PÉ", "DE CARRO", "DE METRO"}) {
                    // put changes the train row in place, so each clone carries the train's fields
                    // and coordinates under a new title and ROW_ID.
                    admin("infos", infos.getJSONObject(i).put("ROW_ID", id++).put("TITLE", mode).toString());
                }
            }
        }
        MainActivity main = openMain();
        click(directions(main), R.id.email_bt);
        waitFor("the directions screen", () -> top(main) instanceof ComoChegar);
        Fragment comoChegar = top(main);
        // The screen fills the local database in the background; the three new titles there mean
        // the fetch is done.
        waitFor("the travel modes", () -> BDHelper.getHelper().getInfoByName("A PÉ") != null
                && BDHelper.getHelper().getInfoByName("DE CARRO") != null && BDHelper.getHelper().getInfoByName("DE METRO") != null);

        int[] buttons = {R.id.pe, R.id.carro, R.id.metro, R.id.comboio};
        // Each flag lines up with a button: walking w, car d, and metro and train r. These are
        // Google Maps' dirflg values.
        String[] flags = {"w", "d", "r", "r"};
        for (int i = 0; i < buttons.length; i++) {
            click(comoChegar, buttons[i]);
            waitFor("the detail", () -> top(main) instanceof DetailFragment);
            click(top(main), R.id.google_maps);
            // All four rows share the train's destination coordinates, printed with six decimals.
            assertEquals("http://maps.google.com/maps?daddr=38.758000,-9.230000&dirflg=" + flags[i],
                    shadowOf(main).getNextStartedActivity().getDataString());
            // Popping the detail brings ComoChegar back for the next button.
            main.getSupportFragmentManager().popBackStackImmediate();
        }
        click(comoChegar, R.id.autocarro);
        // No bus row was added, so that button only toasts and pushes nothing.
        assertEquals("Sem informação.", ShadowToast.getTextOfLatestToast());
        assertTrue(top(main) instanceof ComoChegar);
    }

    @Test
    public void publicMapListsThePointsNearestFirstAndOpensTheirDetail() throws Exception {
        MainActivity main = openMain();
        // FALSE makes the call button open TracePublicMap, not the friends map.
        prefs().edit().putString("IS_FRIENDS_TRACE", "FALSE").apply();
        click(directions(main), R.id.call_bt);
        answer(main, true);
        final TracePublicMap map = opened(main, TracePublicMap.class);
        waitFor("the points on the map", () -> map.mMap != null && map.mMap.getMarkers().size() == 3);
        ListView list = map.findViewById(R.id.listViewMap);
        // Before any location fix, each row shows nao_disponivel instead of a distance.
        assertEquals(map.getString(R.string.nao_disponivel), rowText(list, 0, R.id.restaurant_distance));

        // The fused location provider's fixes: by the first-aid post, then at the finish line.
        map.onConnected(null);
        ShadowFusedLocation.deliver(fix(38.7552, -9.2275));
        // The list is re-sorted nearest first on each fix; near the first-aid post, that post
        // leads.
        assertEquals(Arrays.asList("Posto médico", "Palco principal", "Meta"), titles(list));
        assertEquals("0.4 km", rowText(list, 1, R.id.restaurant_distance));
        // A fix far to the north reverses the order.
        ShadowFusedLocation.deliver(fix(41.5547, -8.3770));
        assertEquals(Arrays.asList("Meta", "Palco principal", "Posto médico"), titles(list));

        map.findViewById(R.id.chooseMapStyle).performClick();
        // Each click toggles the map type, from normal to hybrid and back.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mMap.getMapType());
        map.findViewById(R.id.chooseMapStyle).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mMap.getMapType());

        // The detail fetches the point, whose image it lacks, from the back office.
        admin("points", "{\"ROW_ID\": 2, \"DESCRIPTION\": \"Cruz Vermelha, aberto toda a noite\"}");
        // The marker is found by its position, since titles are not unique across tests.
        map.mMap.clickMarker(marker(map, null, new LatLng(38.7552, -9.2275)));
        View info = map.findViewById(R.id.map).findViewWithTag("infoWindow");
        assertEquals("Posto médico", text(info, R.id.titletop));
        // The info window measures from the last fix, the northern one, and prints with no space
        // before "km", unlike the list's "0.4 km".
        assertEquals("319.2km", text(info, R.id.distance));
        info.findViewById(R.id.infoWindow).performClick();
        // Clicking the info window starts MapaDetalhe, which loads the point from the back office.
        final MapaDetalhe detail = opened(map, MapaDetalhe.class);
        waitFor("the fetched point", () -> text(detail, R.id.poiDescription).equals("Cruz Vermelha, aberto toda a noite"));
        assertEquals("Posto médico", text(detail, R.id.poiTitle));
    }

    @Test
    public void mapsShowTheOtherPointsWhenTheFirstHasNoCoordinates() throws Exception {
        // Point 1 gets blank coordinates. The maps must skip it and not stop at it.
        admin("points", "{\"ROW_ID\": 1, \"LATITUDE\": \"\", \"LONGITUDE\": \"\"}");
        MainActivity main = openMain();
        prefs().edit().putString("IS_FRIENDS_TRACE", "FALSE").apply();
        Fragment directions = directions(main);
        click(directions, R.id.call_bt);
        answer(main, true);
        final TracePublicMap map = opened(main, TracePublicMap.class);
        // Only the two points with coordinates become markers.
        waitFor("the other points on the map", () -> map.mMap != null && map.mMap.getMarkers().size() == 2);
        map.mMap.clickMarker(marker(map, null, new LatLng(38.7552, -9.2275)));
        assertEquals("Posto médico", text(map.findViewById(R.id.map).findViewWithTag("infoWindow"), R.id.titletop));

        click(directions, R.id.facebook_bt);
        answer(main, true);
        // The AR screen opens and is not finishing, though one point has no coordinates.
        assertFalse(opened(main, ARActivity.class).isFinishing());
    }

    @Test
    public void friendsMapShowsTheFriendsAndFollowsThem() throws Exception {
        MainActivity main = openMain();
        registerUser();
        prefs().edit().putString("TIME_GPS", "1").apply();
        click(directions(main), R.id.call_bt);
        answer(main, true);
        final TraceFriendsMap map = opened(main, TraceFriendsMap.class);
        // The friends map shows its tutorial dialog on opening; the test keeps it to compare
        // later.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_show_friends).getVisibility());
        waitFor("the friends' markers", () -> map.mMap != null && marker(map, "Ana Maria Silva", null) != null
                && marker(map, "Bruno Costa", null) != null);
        // This position is the stored coordinate that the later update replaces.
        assertNotNull(marker(map, null, new LatLng(38.7561, -9.2281)));

        // Bruno moves: the next refresh shows him only where he is now.
        admin("coordinates", "{\"USERS_ID\": 2, \"LATITUDE\": 38.7600, \"LONGITUDE\": -9.2250}");
        // The refresh is polled until Bruno's marker sits at the new coordinate.
        waitFor("Bruno's new position", () -> new LatLng(38.76, -9.225).equals(marker(map, "Bruno Costa", null).getPosition()));
        // No marker remains at the old spot.
        assertNull(marker(map, null, new LatLng(38.7561, -9.2281)));

        map.findViewById(R.id.buttonHelp).performClick();
        // Help opens a new dialog, not the tutorial again.
        assertTrue(ShadowDialog.getLatestDialog() != tutorial && ShadowDialog.getLatestDialog().isShowing());
        map.findViewById(R.id.buttonShowTrace).performClick();
        assertEquals(ListPeople.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tracingPostsTheLastFixUntilOfflineOrLogout() throws Exception {
        MainActivity main = openMain();
        registerUser();
        prefs().edit().putString("TIME_GPS", "1").apply();
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission and an enabled GPS provider let the map turn tracing on.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The people list as the login screens open it: saving the friends opens the friends map, which traces.
        final ListPeople people = open(ListPeople.class, new Intent(app(), ListPeople.class).putExtra("INFO_THEME", "TRACE"));
        waitFor("the people", () -> ((ListView) people.findViewById(R.id.listPeople)).getAdapter().getCount() == 1);
        people.findViewById(R.id.buttonSaveFriends).performClick();
        // Saving starts the friends map; the test waits for the intent before building it.
        waitFor("the friends map", () -> shadowOf(people).peekNextStartedActivity() != null);
        opened(people, TraceFriendsMap.class);
        // The friends map sets inService once tracing is on.
        waitFor("tracing", () -> prefs().getBoolean("inService", false));

        // The alarm starts the service; connected to Play services, it gets a fix from the fused provider and posts it.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Firing the scheduled alarm sends its intent, which starts TraceService.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent start = shadowOf(app()).getNextStartedService();
        // Started-service intents without a component come first, so the loop skips them.
        while (start.getComponent() == null) {
            start = shadowOf(app()).getNextStartedService();
        }
        assertEquals(TraceService.class.getName(), start.getComponent().getClassName());
        ServiceController<TraceService> service = Robolectric.buildService(TraceService.class, start).create().startCommand(0, 1);
        // The client shadow must report connected before onConnected, or the service asks for no
        // location updates.
        ShadowPlayServices.Client.connected = true;
        service.get().onConnected(null);
        ShadowFusedLocation.deliver(fix(38.7571, -9.2290));
        // admin with a null body returns the coordinates table as text; the posted latitude shows
        // up in it.
        waitFor("the posted fix", () -> admin("coordinates", null).contains("38.7571"));

        // Offline, the network receiver stops the service; back online, it sets the alarm again.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored below.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast goes out on the main looper, so it must be idled before the receiver's
        // stopService shows up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TraceService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Back online, the receiver schedules the alarm again.
        assertNotNull(alarms.getNextScheduledAlarm());

        // Logging out on the social wall stops it for good.
        tap(main, R.id.line1_bt3);
        waitFor("the social wall", () -> top(main) instanceof MuralMenu);
        click(top(main), R.id.perfil);
        assertEquals(TraceService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("inService", true));
        // Destroying the service must remove its fused-location listener.
        service.destroy();
        assertTrue(ShadowFusedLocation.listeners.isEmpty());
    }

    @Test
    public void arMapShowsThePointAheadAndOffersDirectionsOrDetail() throws Exception {
        MainActivity main = openMain();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Only a rotation-vector sensor is added, and the AR screen takes its orientation from it.
        shadowOf(sensors).addSensor(rotation);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(directions(main), R.id.facebook_bt);
        answer(main, true);
        ARActivity ar = opened(main, ARActivity.class);

        // East of the main stage, the phone upright and facing west: the stage is straight ahead.
        shadowOf(locations).simulateLocation(fix(38.7580, -9.2200));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0.5f, 0.5f, 0.5f, 0.5f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // The content root's second child is the overlay drawn over the camera view.
        ViewGroup screen = (ViewGroup) ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
        AROverlayView overlay = (AROverlayView) screen.getChildAt(1);
        // Drawing lays the points out on the overlay, which gives the touches below a target.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));

        float x = overlay.getWidth() / 2f;
        // The touch point is 15 dp above the centre, converted to pixels with the display density.
        float y = overlay.getHeight() / 2f - 15 * ar.getResources().getDisplayMetrics().density;
        Dialog before = ShadowDialog.getLatestDialog();
        touch(overlay, x, y);
        // The first tap at that spot opens no dialog; the test expects the second one to.
        assertSame(before, ShadowDialog.getLatestDialog());
        touch(overlay, x, y);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Palco principal", ((TextView) options.findViewById(R.id.alertTitle)).getText().toString());
        press(options, DialogInterface.BUTTON_POSITIVE);
        // This URL prints the raw double coordinates, without the six-decimal padding used by
        // DetailFragment.
        assertEquals("http://maps.google.com/maps?daddr=38.758,-9.23", shadowOf(ar).getNextStartedActivity().getDataString());

        touch(overlay, x, y);
        // The negative button opens the point's detail, not directions.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        MapaDetalhe detail = opened(ar, MapaDetalhe.class);
        assertEquals(ar.getString(R.string.mapa_ar), text(detail, R.id.titlenavigationBar));
        assertEquals("Abre às 18h", text(detail, R.id.poiDescription));
    }

    @Test
    public void arVideoOpensBehindItsLoadingIndicator() throws Exception {
        MainActivity main = openMain();
        // line1_bt7 asks for a permission, and granting it starts VideoPlayback.
        tap(main, R.id.line1_bt7);
        answer(main, true);
        Dialog before = ShadowDialog.getLatestDialog();
        // Only create is called here, so the loading indicator can be checked before the engine
        // starts.
        ActivityController<VideoPlayback> screen = Robolectric.buildActivity(VideoPlayback.class,
                shadowOf(main).getNextStartedActivity()).create();
        screens.add(screen);
        final View loading = screen.get().findViewById(R.id.loading_indicator);
        assertEquals(View.VISIBLE, loading.getVisibility());
        screen.start().resume().visible();
        // The indicator is hidden once the engine has started after resume.
        waitFor("the engine", () -> loading.getVisibility() == View.GONE);
        // Opening the video must not raise any dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** Closes the screens opened, so no timer of theirs runs on. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The shadows' state is static and would otherwise leak into the next test.
        ShadowFusedLocation.listeners.clear();
        ShadowFusedLocation.last = null;
        ShadowPlayServices.Client.connected = false;
    }

    /** The directions screen; MainActivity commits its screens from a thread of their own. */
    private static Fragment directions(final MainActivity main) throws Exception {
        // line1_bt5 opens Localizacao, and waitFor covers the threaded commit.
        tap(main, R.id.line1_bt5);
        waitFor("the directions screen", () -> top(main) instanceof Localizacao);
        return top(main);
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // Clicks may post delayed work, so the main looper runs 100 ms of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The screen that the activity started last, as the system opens it. */
    private <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The screen is created through setup and its controller is recorded for teardown.
        return open(type, next);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return App.getInstance().getPreferences();
    }

    /** Ana, as the login stores her. */
    private static void registerUser() {
        // These keys stand in for a stored login, so the friends map and tracing see a registered
        // user.
        prefs().edit().putBoolean("REGISTADO", true).putInt("MYUSERID", 1).putString("MYUSERNAME", "Ana Maria Silva")
                .putString("MYUSEREMAIL", "ana.silva@exemplo.pt").putInt("TRACEVISIBLE", 0).apply();
    }

    private static Location fix(double latitude, double longitude) {
        // The GPS provider name matters for the simulateLocation call in the AR test.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the dialog's click handler, which posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, both at time 0, make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String rowText(ListView list, int position, int id) {
        // A fresh row view is built for each call, so the text reflects the adapter's current
        // order.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ItemPoint) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** The marker with that title, or else at that position. */
    private static Marker marker(MapAbstract map, String title, LatLng position) {
        for (Marker marker : map.mMap.getMarkers()) {
            // A null title switches the match to position, using LatLng.equals.
            if (title == null ? marker.getPosition().equals(position) : title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }
}
