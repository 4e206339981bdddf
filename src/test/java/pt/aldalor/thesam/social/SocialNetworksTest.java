/*
 * Robolectric UI tests for the social screens reached from MainActivity. SocialMenu's buttons each
 * open a Webview fragment, a separate activity, an external ACTION_VIEW or the Youtube list. The
 * Facebook page feed is reached through FollowUs. Helpers page, openFacebookPage and item set up
 * admin data, navigate and read adapter rows, while loadedUrl reads the last URL a WebView under a
 * view tree was asked to load. The feed test forces list measuring and layout by hand so the
 * adapter draws rows, which triggers the larger-picture lookup and the next-page request, then
 * checks counts once the asynchronous answers land.
 */
package pt.aldalor.thesam.social;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.TestSupport;
import pt.aldalor.thesam.Webview;
import pt.aldalor.thesam.socialNetworks.FollowUs;
import pt.aldalor.thesam.socialNetworks.SocialMenu;
import pt.aldalor.thesam.socialNetworks.facebook.Facebook;
import pt.aldalor.thesam.socialNetworks.facebook.Feed;
import pt.aldalor.thesam.socialNetworks.instagram.InstagramWebView;
import pt.aldalor.thesam.socialNetworks.twitter.TwitterPage;
import pt.aldalor.thesam.socialNetworks.youtube.VideoItem;
import pt.aldalor.thesam.socialNetworks.youtube.Youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu entry 2 (SocialMenu) and the Facebook page feed that FollowUs opens. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworksTest extends TestSupport {

    /**
     * Works for a fragment's view and for an activity's decor view alike, as long as the tree
     * holds R.id.webViewLayout.
     */
    static String loadedUrl(View page) {
        return shadowOf((WebView) page.findViewById(R.id.webViewLayout)).getLastLoadedUrl();
    }

    @Test
    public void socialMenuOpensEachNetwork() throws Exception {
        MainActivity main = openMain();
        tap(main, R.id.line1_bt2);
        View menu = onTop(main, SocialMenu.class).getView();

        menu.findViewById(R.id.facebook).performClick();
        Webview facebook = onTop(main, Webview.class);
        // PARAM_NUM tells the Webview fragment which page to show.
        assertEquals(9, facebook.getArguments().getInt("PARAM_NUM"));
        // The FACEBOOK parameter (9) as the stand-in holds it: the page's name, which Facebook.java also reads.
        assertEquals("festivalrotadoverao", loadedUrl(facebook.getView()));
        // Going back pops the Webview, and the menu view kept from before is reused for the
        // following taps.
        main.onBackPressed();

        menu.findViewById(R.id.instagram).performClick();
        // The network opens as its own activity. The started intent is built into that activity so
        // the URL its WebView loads can be read.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InstagramWebView.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.instagram.com/festivalrotadoverao",
                loadedUrl(Robolectric.buildActivity(InstagramWebView.class, next).setup().get().getWindow().getDecorView()));

        menu.findViewById(R.id.twitter).performClick();
        next = shadowOf(main).getNextStartedActivity();
        // The twitter button follows the same route, through TwitterPage.
        assertEquals("https://twitter.com/rotadoverao", loadedUrl(Robolectric.buildActivity(TwitterPage.class, next).setup().get().getWindow().getDecorView()));

        menu.findViewById(R.id.snapchat).performClick();
        next = shadowOf(main).getNextStartedActivity();
        // The snapchat and spotify buttons leave the app with ACTION_VIEW and a fixed address as
        // data.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.snapchat.com/add/examplemuseum", next.getDataString());
        menu.findViewById(R.id.spotify).performClick();
        assertEquals("https://open.spotify.com/user/exampleuser", shadowOf(main).getNextStartedActivity().getDataString());

        // The channel's videos, newest first, from the YouTube list call.
        menu.findViewById(R.id.youtube).performClick();
        Youtube youtube = onTop(main, Youtube.class);
        ListView videos = youtube.getView().findViewById(R.id.youtube_list);
        // Three videos are listed, and the first adapter item carries the newest title.
        assertEquals(3, videos.getAdapter().getCount());
        assertEquals("Prova de montanha", ((VideoItem) videos.getAdapter().getItem(0)).getTitle());
    }

    /** Puts a Facebook page in the stand-in (the last page of that name wins): a photo post and n status posts. */
    void page(int n, String extra) throws Exception {
        // The photo post always opens the array, extra is appended verbatim (so a non-empty one
        // must begin with a comma), and then the n status posts follow.
        StringBuilder posts = new StringBuilder("{\"id\": \"2\", \"type\": \"photo\", \"message\": \"O palco.\", "
                + "\"picture\": \"/files/fb_palco_s.png\", \"object_id\": \"500600700\", \"source\": \"/files/fb_palco.png\", "
                + "\"created_time\": \"2030-08-02T17:30:00+0000\"}" + extra);
        for (int i = 1; i <= n; i++) {
            // %02d pads the day to two digits, so i from 1 to 21 yields days 01 to 21 of one
            // month, each created earlier than the photo post.
            posts.append(String.format(", {\"id\": \"s%d\", \"type\": \"status\", \"message\": \"Aviso %d\", "
                    + "\"created_time\": \"2030-06-%02dT10:00:00+0000\"}", i, i, i));
        }
        String body = "{\"id\": \"100200300\", \"username\": \"festivalrotadoverao\", \"name\": \"Festival Rota do Verão\", "
                + "\"picture\": \"/files/fb_page.png\", \"posts\": [" + posts + "]}";
        admin("facebook", body);
    }

    static Feed item(ListView list, int i) {
        return (Feed) list.getAdapter().getItem(i);
    }

    /** FollowUs, as a caller opens it, and its Facebook button. */
    static Facebook openFacebookPage(MainActivity main) throws Exception {
        // A fresh FollowUs is shown through performTransaction, as callers do, before its Facebook
        // button is tapped.
        main.performTransaction(new FollowUs());
        onTop(main, FollowUs.class).getView().findViewById(R.id.bt_siganos_facebook).performClick();
        return onTop(main, Facebook.class);
    }

    @Test
    public void followUsOpensTheFacebookPageFeedWithPagingRefreshAndPictures() throws Exception {
        // One photo post plus 21 status posts makes 22 posts, so the first page of 20 leaves two
        // for a second page.
        page(21, "");
        MainActivity main = openMain();
        Facebook facebook = openFacebookPage(main);
        assertEquals(main.getString(R.string.menu_facebook), text(facebook.getView(), R.id.titlenavigationBar));

        ListView list = facebook.getView().findViewById(R.id.facebookList_gridview);
        waitFor("the first page", () -> list.getCount() == 20);
        // The photo post comes first because it is newer than every status post, and its origin
        // name is the page's name.
        assertEquals("O palco.", item(list, 0).getMessage());
        assertEquals("Festival Rota do Verão", item(list, 0).getOriginName());

        // Drawing the photo row asks for its larger picture; scrolling to the last row asks for the next page.
        waitFor("the larger picture", () -> item(list, 0).getPicture().endsWith("/files/fb_palco.png"));
        // Drawn twice before the next page arrives, the last row asks for it once.
        list.setSelection(19);
        // Measuring and laying out twice draws the last row twice. The later check for exactly 22
        // rows shows the duplicate draw did not append a second copy of the next page.
        for (int i = 0; i < 2; i++) {
            list.invalidateViews();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 30000);
        }
        waitFor("the second page", () -> list.getCount() >= 22);
        // A full extra second gives a duplicate, late answer time to arrive before the count is
        // checked.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second answer's time", () -> System.currentTimeMillis() > end);
        assertEquals(22, list.getCount());
        // Row 21 is the oldest status post, the last one from the second page.
        assertEquals("Aviso 1", item(list, 21).getMessage());

        // A newer post arrives; pulling down puts it on top.
        page(21, ", {\"id\": \"9\", \"type\": \"status\", \"message\": \"Abrimos as portas!\", "
                + "\"created_time\": \"2030-08-14T09:00:00+0000\"}");
        // The refresh puts the newer post on top, giving 23 rows. The photo post, now at row 1,
        // must keep the larger picture it already had.
        pull(facebook.getView().findViewById(R.id.swipe_facebook));
        waitFor("the refresh", () -> list.getCount() == 23);
        assertEquals("Abrimos as portas!", item(list, 0).getMessage());
        assertTrue(item(list, 1).getPicture().endsWith("/files/fb_palco.png"));
    }

    @Test
    public void aFacebookPostWithoutItsTypeEndsTheWaitAndTheRefresh() throws Exception {
        // With n of 0, the page holds only the photo post and one post with no type.
        page(0, ", {\"id\": \"3\", \"message\": \"Sem tipo.\", \"created_time\": \"2030-08-03T10:00:00+0000\"}");
        MainActivity main = openMain();
        Facebook facebook = openFacebookPage(main);
        // Every shown dialog must be closed, so a post without a type must not leave the loading
        // dialog up.
        waitFor("the wait to close", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) return false;
            }
            return true;
        });

        SwipeRefreshLayout swipe = facebook.getView().findViewById(R.id.swipe_facebook);
        // Refreshing is set to true first, so the wait can prove the pull turned it off despite
        // the untyped post.
        swipe.setRefreshing(true);
        pull(swipe);
        waitFor("the refresh to end", () -> !swipe.isRefreshing());
    }
}
