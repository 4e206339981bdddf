/*
 * Runs the app from the launcher against the back-office server started in TestSupport and checks
 * each stage a first-time user passes through. The splash stores its screen settings, and a
 * full-screen advert is closed if one shows. The intent the splash started is then used to build
 * the main screen, whose menu, first-run download and location permission request are checked in
 * turn. The visible texts of the main screen are printed for reading, not asserted.
 */
package pt.aldalor.thesam;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.menus.MenuXadrez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as a user meets it: launcher, advert or timeout, the main menu and the first-run download. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void launcherOpensTheMainMenuAndStoresTheFirstRunData() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final SharedPreferences preferences = App.getInstance().getPreferences();
        waitFor("the forum password parameter", () -> preferences.contains("PASSFORUM"));
        // the 320x470 screen is nearest the 2:3 of the named 960x1440
        assertEquals("960", preferences.getString("SCREEN_X", null));
        assertEquals("1440", preferences.getString("SCREEN_Y", null));

        // A one-element array, so the lambda can hand the started intent back out.
        final Intent[] next = new Intent[1];
        waitFor("the main screen", () -> {
            // The advert is closed inside the wait loop, so the wait works whether or not a dialog
            // shows before the next screen starts.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                ShadowDialog.getLatestDialog().findViewById(R.id.closeFullScreenBanner).performClick();
            }
            next[0] = shadowOf(splash).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof MenuXadrez);
        waitFor("the first-run rows", () -> !BDHelper.getHelper().getAgenda(null).isEmpty());
        // By now the latest dialog is the download dialog, and the first-run flag is only checked
        // once it has closed.
        waitFor("the download dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(preferences.getBoolean("FIRSTTIMEACCESS", true));
        assertFalse(BDHelper.getHelper().getPoints().isEmpty());
        // Android 6+, beacons stored and the service not started: location permission is asked for
        waitFor("the location permission request", () -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        StringBuilder shown = new StringBuilder("Main screen:");
        describe(main.findViewById(R.id.layout_main), shown);
        System.out.println(shown);
    }

    /** Lists the texts and described controls that a user sees. */
    static void describe(View view, StringBuilder out) {
        // Covers GONE and INVISIBLE alike and skips the whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty text wins over a content description. A view with neither adds no line, but
        // its children are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            out.append("\n  [").append(view.getContentDescription()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
