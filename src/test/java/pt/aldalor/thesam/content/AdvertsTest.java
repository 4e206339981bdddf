/*
 * Checks the splash screen's interstitial and the rotating banners of the main screen against the
 * publicity rows read and written through rows and admin. The advert helper finds an advert in the
 * local database by id, so its print and click counters can be read. The first test clicks the
 * interstitial, then opens the main screen, whose sync sends the counts on. The second sets up two
 * banners with weights 2 and 1 and follows the rotation through the ID_LISTA and WEIGHT_CONTROL
 * preferences.
 */
package pt.aldalor.thesam.content;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.SplashScreen;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemPublicity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The interstitial of the splash and the banners of the main screen; their prints and clicks. */
@RunWith(RobolectricTestRunner.class)
public class AdvertsTest extends ContentSupport {

    /**
     * Scans every stored publicity row and returns null when none has the id.
     */
    static ItemPublicity advert(String id) {
        for (ItemPublicity p : BDHelper.getHelper().getPublicity()) {
            if (p.getId().equals(id)) return p;
        }
        return null;
    }

    @Test
    public void interstitialClickOpensItsPageAndTheCountsArePosted() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor("the interstitial", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog banner = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, banner.findViewById(R.id.closeFullScreenBanner).getVisibility()); // it closes by itself
        click(banner, R.id.fullScreenBanner);
        // Clicking the interstitial opens the advert's URL in a new activity.
        assertEquals("https://padaria.example/", shadowOf(splash.get()).getNextStartedActivity().getDataString());
        // The interstitial was counted as printed once and clicked once.
        assertEquals(1, advert("1").getNumberOfPrints());
        assertEquals(1, advert("1").getNumberOfClicks());

        splash.pause().resume(); // back from the browser
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        openMain(); // its publicity sync posts the counts first
        // Waits until the first publicity row shows the click, then checks that the print arrived
        // with it.
        waitFor("the counts posted", () -> rows("publicity").getJSONObject(0).getInt("CLICKS") == 1);
        assertEquals(1, rows("publicity").getJSONObject(0).getInt("PRINTS"));
    }

    @Test
    public void bannersRotateByWeightWrapAroundAndStopAtTheMenu() throws Exception {
        // The first admin call sets the banner with id 2 to weight 2. The second builds a banner
        // with id 3 from the table's second row, with weight 1, order 3 and its own URL.
        admin("publicity", set(new JsonObject(), "ROW_ID", "2", "PUB_WEIGHT", "2").toString());
        admin("publicity", rows("publicity").getJSONObject(1).put("ROW_ID", "3").put("PUB_WEIGHT", "1").put("PUB_ORDER", "3")
                .put("URL", "https://loja.example/").toString());
        MainActivity main = openMain();
        // Waits until both banners are stored locally and active on a day far ahead.
        waitFor("both banners", () -> BDHelper.getHelper().getListOfBanners("Banner", "2030-01-01").size() == 2);

        // Opening menu entry 10 shows the banner bar.
        open(main, () -> click(main, R.id.line1_bt10));
        View bar = main.findViewById(R.id.mainActivityBannerLayout);
        waitFor("the banner bar", () -> bar.getVisibility() == View.VISIBLE);
        SharedPreferences preferences = App.getInstance().getPreferences();
        // one tick each 5 s: weight 2 keeps the first for two ticks, weight 1 the second for one, then it starts over
        waitFor("the first tick", () -> preferences.getInt("WEIGHT_CONTROL", 0) == 1);
        // After the first tick the first banner is still at index 0, as its weight of 2 allows.
        assertEquals(0, preferences.getInt("ID_LISTA", -1));
        waitFor("the second banner", () -> preferences.getInt("ID_LISTA", 0) == 1);
        waitFor("its print", () -> advert("3").getNumberOfPrints() == 1);
        // Once banner 3 has been printed, the stored index is already back at 0, the banner due
        // next.
        assertEquals(0, preferences.getInt("ID_LISTA", -1));

        click(main, R.id.mainActivityBanner);
        assertEquals("https://loja.example/", shadowOf(main).getNextStartedActivity().getDataString());
        // The click is counted on the banner on show, which is banner 3.
        assertEquals(1, advert("3").getNumberOfClicks());

        main.onBackPressed(); // back at the menu
        waitFor("the bar hidden", () -> bar.getVisibility() == View.GONE);
        // Waits in real time for longer than one 5 s tick; the weight count must still be 0
        // afterwards.
        long end = System.currentTimeMillis() + 5500;
        waitFor("a tick's time", () -> System.currentTimeMillis() > end);
        assertEquals(0, preferences.getInt("WEIGHT_CONTROL", -1));
    }
}
