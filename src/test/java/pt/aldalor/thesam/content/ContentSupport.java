/*
 * Shared helpers for the content tests. info builds a JSON info row with every field the app
 * reads, and set overrides fields pairwise. open, click, waitForParameter and dialogText drive the
 * running app and read back what it shows. open counts fragments before the tap, then polls
 * through waitFor until the count has grown and the new top fragment has a view.
 */
package pt.aldalor.thesam.content;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowDialog;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.TestSupport;

abstract class ContentSupport extends TestSupport {

    /** An info row with every field the app reads; key/value pairs replace the defaults. */
    static JsonObject info(int id, String theme, String title, String... pairs) {
        JsonObject o = new JsonObject();
        // Every listed key starts as an empty string, so a row never lacks a field. ROW_ID, THEME,
        // TITLE and the rest are set next, and the caller's pairs go in last and win: passing
        // "SUBCATEGORY", "Rock" overwrites the empty SUBCATEGORY.
        for (String key : "URL OPTION_1 OPTION_2 OPTION_3 OPTION_4 SUBCATEGORY SUBCATEGORY_ID IMAGES TAG IMAGES_MINI".split(" ")) {
            o.addProperty(key, "");
        }
        set(o, "ROW_ID", "" + id, "THEME", theme, "TITLE", title, "TEXT_DESCRIPTION", title + ".", "CREATED", "2030-07-01T10:00:00", "ORDER_VALUE", "1");
        return set(o, pairs);
    }

    static JsonObject set(JsonObject o, String... pairs) {
        // Pairs are read as key then value. An odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last key. A repeated key keeps the later value.
        for (int i = 0; i < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /** Taps, and returns the screen the tap puts on top (performTransaction adds it from a worker thread). */
    static Fragment open(MainActivity main, Runnable tap) throws Exception {
        // The size is taken before the tap, so only a newly added fragment satisfies the wait, not
        // the one already on top.
        int before = main.getSupportFragmentManager().getFragments().size();
        tap.run();
        waitFor("the next screen", () -> main.getSupportFragmentManager().getFragments().size() > before && top(main).getView() != null);
        return top(main);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    static void waitForParameter(String key) throws Exception {
        waitFor("the event parameters", () -> App.getInstance().getPreferences().contains(key));
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Yields null when no dialog was shown, when the latest one is no longer showing, or when
        // it has no message view, so callers can assert on null directly.
        TextView message = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
        return message == null ? null : message.getText().toString();
    }
}
