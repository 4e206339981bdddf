package pt.aldalor.thesam;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;
import pt.aldalor.thesam.bd.BDHelper;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app: a fresh back-office stand-in for each test, the app pointed at it, and helpers
 * that run the main looper while the app waits for its answers.
 */
public abstract class TestSupport {

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // The database helper is a static that would outlive this test's app and its files.
        Field database = BDHelper.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        server = BackendServer.start(0, new File("stubs/backend/data.json"));
        System.setProperty("thesam.backend", "http://127.0.0.1:" + server.port());
    }

    /** Main screens that openMain gave; paused after the test, so their banner timers stop writing into later tests. */
    private static final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @After
    public void stopBackend() {
        server.stop();
        for (ActivityController<MainActivity> main : opened) {
            main.pause();
        }
        opened.clear();
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The main screen as the splash opens it, once the first-run download has finished. */
    public static MainActivity openMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        opened.add(controller);
        MainActivity main = controller.get();
        waitFor("the first-run download", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.cancel_bt) != null) {
                    return false;
                }
            }
            return true;
        });
        // Android 6+: the start asks for location for the beacons; the user declines and closes the warning.
        if (shadowOf(main).getLastRequestedPermission() != null) {
            answer(main, false);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return main;
    }

    /** Answers the permission request on screen as the system does after the user's choice. */
    public static void answer(Activity activity, boolean grant) {
        Intent request;
        String[] names;
        // Skips screens started before it, such as the splash's second start of the main screen after an advert click.
        do {
            request = shadowOf(activity).getNextStartedActivity();
            names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        } while (names == null);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PERMISSION_GRANTED : PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a view of the main screen (a menu entry) and returns the screen then on top. */
    public static Fragment tap(MainActivity main, int viewId) throws Exception {
        Fragment before = top(main);
        main.findViewById(viewId).performClick();
        // The main screen commits its fragments from a worker thread: wait up to 2 s for a new one.
        long end = System.currentTimeMillis() + 2000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (top(main) == before && System.currentTimeMillis() < end);
        return top(main);
    }

    /** The fragment on top of the main screen. */
    public static Fragment top(MainActivity main) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** Waits for a screen of that type on top of the main screen, with its view made. */
    public static <T extends Fragment> T onTop(MainActivity main, Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(top(main)) && top(main).getView() != null);
        return type.cast(top(main));
    }

    /** The user's pull on a list: the pull-to-refresh widget calls its listener. */
    public static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Reads (row null) or changes a collection of the back-office stand-in: GET, or POST the row (upserted by ROW_ID). */
    public String admin(String path, String row) throws Exception {
        return request(row == null ? "GET" : "POST", path, row);
    }

    /** DELETE /admin/<collection>/<id>: the row goes, and the syncs report it deleted. */
    public void delete(String path) throws Exception {
        request("DELETE", path, null);
    }

    /** The rows of a collection of the back-office stand-in. */
    public JSONArray rows(String collection) throws Exception {
        return new JSONArray(admin(collection, null));
    }

    private String request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/admin/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(method + " /admin/" + path, 200, c.getResponseCode());
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
