/*
 * Robolectric tests of the main menu. The first test opens each entry and checks the fragment it
 * shows, the tickets page, the hashtag and wallpaper screens, and the video and game activities.
 * It then cuts the network and reads the refusal dialogs. The second test checks the info dialog's
 * language switch and the contact mail, with and without a stored MAIL_CONTACTO. The third submits
 * the rating form empty, then rated, and reads the stored answer; page and mail read back a
 * dialog's HTML and a mail intent.
 */
package pt.aldalor.thesam.content;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.RatingBar;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.GameActivity;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.menus.MenuXadrez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu: its twelve entries (tickets, game, hashtags), offline entries, the info dialog; the rating screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends ContentSupport {

    @Test
    public void everyEntryOpensItsScreenWebPagesLoadAndOfflineOnesSayWhy() throws Exception {
        MainActivity main = openMain();
        SharedPreferences preferences = App.getInstance().getPreferences();
        // The fetched parameters must have landed before Tickets is blanked. Otherwise that fetch
        // could overwrite the blank before the first tap.
        waitForParameter("Tickets");
        preferences.edit().putString("Tickets", "").commit(); // no address yet: "not available", and it is fetched
        assertNull(open(main, () -> click(main, R.id.line1_bt1)).getView().findViewById(R.id.webViewLayout));
        waitFor("the tickets parameter", () -> !preferences.getString("Tickets", "").isEmpty());
        main.onBackPressed();
        // Once the fetched value is stored, reopening the entry gives a web view that loads it.
        WebView tickets = open(main, () -> click(main, R.id.line1_bt1)).getView().findViewById(R.id.webViewLayout);
        assertEquals("https://bilhetes.festival-rota.example/", shadowOf(tickets).getLastLoadedUrl());
        main.onBackPressed();

        // Camera, storage and location permissions are granted so the photo, gallery and location
        // entries open their screens without a permission prompt in between.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // entries and screens are parallel: the i-th button must open a fragment whose simple
        // class name is the i-th word, for example line1_bt9 opens ViewPagerWithList. Entries 1,
        // 7, 10 and 11 are checked separately below.
        int[] entries = {R.id.line1_bt2, R.id.line1_bt3, R.id.line1_bt4, R.id.line1_bt5, R.id.line1_bt6, R.id.line1_bt8, R.id.line1_bt9, R.id.line1_bt12};
        String[] screens = "SocialMenu MuralMenu NewsMenu Localizacao TakeAPhoto GalleryMenu ViewPagerWithList Avaliacao".split(" ");
        for (int i = 0; i < entries.length; i++) {
            int entry = entries[i];
            assertEquals(screens[i], open(main, () -> click(main, entry)).getClass().getSimpleName());
            // popBackStackImmediate removes each screen at once, so the next open counts fragments
            // from the menu state again.
            main.getSupportFragmentManager().popBackStackImmediate();
        }
        Fragment tags = open(main, () -> click(main, R.id.line1_bt10));
        // The hashtag screen shows the hashtags text. The wallpapers screen is recognised by its
        // INFO_THEME argument.
        assertEquals("#RotaDoVerao #Festival2030", text(open(main, () -> click(tags.getView(), R.id.hashtag)).getView(), R.id.texthastag));
        assertEquals("WALLPAPER", open(main, () -> click(tags.getView(), R.id.wallpapers)).getArguments().getString("INFO_THEME"));
        click(main, R.id.line1_bt7);
        // The video and game entries start activities, not fragments, so the started intent is
        // checked. The game activity is built from its intent and must load its address.
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith(".VideoPlayback"));
        click(main, R.id.line1_bt11);
        WebView game = Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().findViewById(R.id.webViewLayout);
        waitFor("the game page (parameter 34)", () -> "https://jogo.festival-rota.example/".equals(shadowOf(game).getLastLoadedUrl()));

        // With no active network, tapping tickets or rating shows a dialog instead of opening a
        // screen, and the two entries use different messages.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(main, R.id.line1_bt1);
        assertEquals(main.getString(R.string.no_internet_menu), dialogText());
        // The first dialog is dismissed, so dialogText can only return the dialog raised by the
        // rating entry.
        ShadowDialog.getLatestDialog().dismiss();
        click(main, R.id.line1_bt12);
        assertEquals(main.getString(R.string.no_internet), dialogText());
    }

    @Test
    public void infoDialogSwitchesLanguageAndMailsTheContact() throws Exception {
        MainActivity main = openMain();
        // The contact address must be stored before the dialog opens, because the first mail
        // expects it.
        waitForParameter("MAIL_CONTACTO");
        click(main, R.id.infoIcon);
        Dialog pt = ShadowDialog.getLatestDialog();
        assertTrue(page(pt).contains("Sobre o evento"));
        // Switching language replaces the dialog: the Portuguese one closes, and a new latest
        // dialog shows the English page.
        click(pt, R.id.en);
        Dialog en = ShadowDialog.getLatestDialog();
        assertFalse(pt.isShowing());
        assertTrue(en.isShowing() && page(en).contains("About the event"));

        click(en, R.id.email);
        assertEquals("mailto:info@festival-rota.example", mail(main));
        // After the preference is removed, a default address is used. So the address is read at
        // each tap, not when the dialog opened.
        App.getInstance().getPreferences().edit().remove("MAIL_CONTACTO").commit();
        click(en, R.id.email);
        assertEquals("mailto:info@museum.example", mail(main));
        click(en, R.id.close_button);
        assertFalse(en.isShowing());
    }

    @Test
    public void ratedQuestionsAreSentAndNoRatingIsAsked() throws Exception {
        MainActivity main = openMain();
        Fragment rating = open(main, () -> click(main, R.id.line1_bt12));
        // The question view exists only after the question has synced, so the wait polls for the
        // view.
        waitFor("the synced question", () -> rating.getView().findViewById(R.id.avaliacao_pergunta) != null);
        assertEquals("Como avalia o festival?", text(rating.getView(), R.id.avaliacao_pergunta));
        // Submitting with no rating set shows the fill-form dialog.
        click(rating.getView(), R.id.submit_bt);
        assertEquals(main.getString(R.string.fill_form), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        ((RatingBar) rating.getView().findViewById(R.id.avaliacao_rating)).setRating(4);
        click(rating.getView(), R.id.submit_bt);
        waitFor("the thanks", () -> main.getString(R.string.avaliacao_enviada).equals(dialogText()));
        // The stored answer holds question 7, the rating 4 as a string, and the Avaliacao
        // category.
        JSONObject answer = rows("answers").getJSONObject(0);
        assertEquals("7", answer.getString("question_id"));
        assertEquals("4", answer.getString("answer"));
        assertEquals("Avaliacao", answer.getString("CATEGORY"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("back at the menu", () -> top(main) instanceof MenuXadrez);
    }

    static String page(Dialog d) {
        // The dialog's page is loaded with loadDataWithBaseURL, so its HTML is read from the
        // shadow's last such call rather than from a URL.
        return shadowOf((WebView) d.findViewById(R.id.webViewLayout)).getLastLoadDataWithBaseURL().data;
    }

    static String mail(MainActivity main) {
        // The mail intent is wrapped in a chooser; the inner intent's data is the mailto address.
        return ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
    }
}
