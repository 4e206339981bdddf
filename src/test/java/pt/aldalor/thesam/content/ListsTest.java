/*
 * Robolectric tests that seed info rows through admin, open the app's lists, and check rows,
 * thumbnails and the detail screen. The first test walks the artists' subcategory pages into a
 * detail and back, then reaches the directions detail through the location entry. The second
 * builds a ranking screen by hand and checks that a reused row hides its picture. Both rely on
 * open and waitFor because screens and data arrive asynchronously.
 */
package pt.aldalor.thesam.content;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.lists.SmallRowsList.ListFragment;
import pt.aldalor.thesam.lists.SmallRowsList.ViewPagerWithList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Artists: a page per subcategory, rows opening the detail (image, PDF, share, page); the same detail for directions. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends ContentSupport {

    @Test
    public void artistPagesOpenTheDetailWithImagePdfShareAndPageAndTheDirectionsDetailAMap() throws Exception {
        String pdf = "https://banda.example/rider.pdf";
        // The PDF link goes in both OPTION_4 and URL. Below, the PDF button must start a view of
        // exactly that link, and the page button must load it appended to a viewer address.
        admin("infos", info(52, "Artistas", "Banda Sonora", "SUBCATEGORY", "Rock", "OPTION_4", pdf, "URL", pdf,
                "IMAGES", "png:445566", "IMAGES_MINI", "png:778899").toString());
        admin("infos", info(53, "Artistas", "Coro Jovem", "SUBCATEGORY", "Rock").toString());
        admin("infos", info(54, "Apresentacoes", "DE COMBOIO").toString());
        MainActivity main = openMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment artists = open(main, () -> click(main, R.id.line1_bt9));
        ViewPager pager = artists.getView().findViewById(R.id.agenda_viewpager);
        // Two pages are expected: Música first, then the Rock subcategory that both seeded artists
        // share. Both child fragments must exist before page 1's list is read.
        waitFor("the pages", () -> pager.getAdapter().getCount() == 2 && artists.getChildFragmentManager().getFragments().size() == 2);
        assertEquals("Música", pager.getAdapter().getPageTitle(0));
        assertEquals("Rock", pager.getAdapter().getPageTitle(1));

        ListView rock = ((ListFragment) artists.getChildFragmentManager().getFragments().get(1)).getListView();
        // The test does not fix the order of the two Rock rows. So the one with a thumbnail, Banda
        // Sonora (the only row given IMAGES_MINI), is located by index: 0 if item 0 has a
        // thumbnail, otherwise 1. 1 - banda is then the other artist.
        int banda = ((ItemInfo) rock.getAdapter().getItem(0)).getThumbnail() != null ? 0 : 1;
        View row = rock.getAdapter().getView(banda, null, rock);
        ImageView thumbnail = row.findViewById(R.id.news_row_image);
        waitFor("the thumbnail", () -> thumbnail.getDrawable() != null);
        rock.getAdapter().getView(1 - banda, row, rock); // the row reused for an artist without one
        // Rebinding the view to a row without a thumbnail must clear the drawable, or the recycled
        // view would keep showing the previous artist's image.
        assertNull(thumbnail.getDrawable());

        // Clicking the recycled view at position banda opens Banda Sonora's detail, and open waits
        // until it is on top with a view.
        Fragment detail = open(main, () -> rock.performItemClick(row, banda, banda));
        waitFor("the full image fetched", () -> detail.getView().findViewById(R.id.image).getVisibility() == View.VISIBLE);
        click(detail.getView(), R.id.pdf_button);
        // getNextStartedActivity consumes the started intent, so each action's intent is read
        // straight after its own click.
        assertEquals(pdf, shadowOf(main).getNextStartedActivity().getDataString());
        click(detail.getView(), R.id.share_button);
        // The share intent is wrapped in a chooser, so the real intent is in EXTRA_INTENT. Its
        // text is the title, a blank line, then the description, which info sets to the title plus
        // a period.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Banda Sonora\n\nBanda Sonora.", share.getStringExtra(Intent.EXTRA_TEXT));
        WebView page = open(main, () -> click(detail.getView(), R.id.openInBrowser)).getView().findViewById(R.id.webViewLayout);
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + pdf, shadowOf(page).getLastLoadedUrl());
        // The first back press leaves the web page; the second leaves the detail.
        main.onBackPressed();
        main.onBackPressed(); // back to the list: the detail has let go of the shared image loader
        // Binding again after the detail has gone still gives no drawable for the artist without a
        // thumbnail.
        rock.getAdapter().getView(1 - banda, row, rock);
        assertNull(thumbnail.getDrawable());
        Fragment choir = open(main, () -> rock.performItemClick(row, 1 - banda, 1 - banda)); // shared without an image
        click(choir.getView(), R.id.share_button);
        // Coro Jovem has no image, so its share intent carries plain text only.
        assertEquals("text/plain", ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        main.onBackPressed();

        waitForParameter("COORDS_COMO_CHEGAR"); // the detail as "how to get there": the way to the event
        // The location entry, its ways screen and the train option are opened in turn. Each one is
        // opened through open, so every step waits for the previous screen.
        Fragment place = open(main, () -> click(main, R.id.line1_bt5));
        Fragment ways = open(main, () -> click(place.getView(), R.id.email_bt));
        Fragment train = open(main, () -> click(ways.getView(), R.id.comboio));
        // The directions detail hides its whole image area.
        assertEquals(View.GONE, train.getView().findViewById(R.id.imageLayout).getVisibility());
        click(train.getView(), R.id.google_maps);
        // The maps intent targets the stored coordinates, written with six decimal places.
        assertEquals("http://maps.google.com/maps?daddr=38.758000,-9.230000&dirflg=r", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void rankingRowReusedForAClassifiedWithoutAPictureHidesThePicture() throws Exception {
        // Only one classification, with a thumbnail, is seeded here, yet the wait below expects
        // two rows. So a second classification without a picture must already be present.
        admin("classifications", "{\"ROW_ID\": 2, \"CATEGORY_NAME\": \"Geral\", \"TRIAL_NAME\": \"Etapa 1\", \"PARTICIPANT_NAME\": \"Ana Lopes\","
                + " \"CLASSIFICATION\": \"2\", \"IMAGE_THUMB\": \"png:445566\"}");
        MainActivity main = openMain();
        boolean[] fetched = new boolean[1];
        // The callback flips a one-element array because a lambda can only capture effectively
        // final locals. waitFor then polls that flag.
        App.getInstance().getBO().getClassifications(0, 20, response -> fetched[0] = true);
        waitFor("the classifications", () -> fetched[0]);
        // The ranking screen gets the theme, category and subcategory arguments and is opened
        // through performTransaction, as the app itself does.
        ViewPagerWithList ranking = new ViewPagerWithList();
        Bundle arguments = new Bundle();
        arguments.putString("INFO_THEME", main.getString(R.string.menu_classificados));
        arguments.putString("CATEGORY", "Geral");
        arguments.putString("SUB_CATEGORY", "Etapa 1");
        ranking.setArguments(arguments);
        open(main, () -> main.performTransaction(ranking));
        waitFor("the ranking", () -> !ranking.getChildFragmentManager().getFragments().isEmpty()
                && ((ListFragment) ranking.getChildFragmentManager().getFragments().get(0)).getListAdapter().getCount() == 2);
        ListView rows = ((ListFragment) ranking.getChildFragmentManager().getFragments().get(0)).getListView();
        // Position 1 has a picture and position 0 does not. Binding 1 and then reusing its view
        // for 0 checks that the image goes from VISIBLE to GONE.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_image).getVisibility());
        rows.getAdapter().getView(0, row, rows); // the row reused for Rui, who has no picture
        assertEquals(View.GONE, row.findViewById(R.id.row_image).getVisibility());
    }
}
