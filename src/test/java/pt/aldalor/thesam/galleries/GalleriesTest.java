/*
 * Robolectric tests of the galleries, 360° photos, news, weather, partners, directory, forms, feed
 * and live screens. Most screens are opened directly through open, with arguments set by with, as
 * a caller would. message reads the latest dialog and type fills fields. leaveWhileRefreshing and
 * idleASecond let a test leave a screen while its request is pending, then wait long enough for
 * any late answer; server is stopped in the tests that need requests to fail.
 */
package pt.aldalor.thesam.galleries;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import pt.aldalor.thesam.*;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.feed.MainFeed;
import pt.aldalor.thesam.feed.items.Feed;
import pt.aldalor.thesam.images360.*;
import pt.aldalor.thesam.lists.SmallRowsList.*;
import pt.aldalor.thesam.live.*;
import pt.aldalor.thesam.menus.*;
import pt.aldalor.thesam.news.*;
import pt.aldalor.thesam.photos.gallery.*;
import pt.aldalor.thesam.weather.WeatherMain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Galleries, 360° photos and the screens no menu opens (opened as a caller would), with content from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GalleriesTest extends TestSupport {

    /**
     * Format for one info row: ROW_ID (%d), TITLE, URL, OPTION_1 and THEME are filled in that
     * order, and every other field is fixed. For example, format(INFO, 20, "Alfa Lda", "",
     * "Têxtil", "Directorio") gives a directory row with OPTION_1 Têxtil. Values are inserted
     * unescaped, so a quote inside one breaks the JSON.
     */
    private static final String INFO = "{\"ROW_ID\": %d, \"TITLE\": \"%s\", \"URL\": \"%s\", \"OPTION_1\": \"%s\", \"THEME\": \"%s\", \"TEXT_DESCRIPTION\": \"\","
            + " \"CREATED\": \"2030-08-01T10:00:00\", \"ORDER_VALUE\": \"\", \"OPTION_2\": \"\", \"OPTION_3\": \"\", \"OPTION_4\": \"\", \"SUBCATEGORY\": \"\","
            + " \"SUBCATEGORY_ID\": \"\", \"IMAGES\": \"\", \"TAG\": \"\", \"IMAGES_MINI\": \"png:5c6bc0\"}";

    @Test
    public void galleryPhotoIsFetchedWholeThenSaved() throws Exception {
        MainActivity main = openMain();
        // The gallery menu's photos button leads to the image grid. The grid must list two photos
        // before the first is clicked.
        tap(main, R.id.line1_bt8).getView().findViewById(R.id.fotografias).performClick();
        GridView cells = onTop(main, ImageGrid.class).getView().findViewById(R.id.gridview);
        waitFor("the photos", () -> cells.getAdapter().getCount() == 2);
        cells.performItemClick(null, 0, 0);

        View detail = onTop(main, ImageDetail.class).getView();
        // The subcategory text appears once the whole item is fetched, and by then row 5 holds its
        // image link.
        waitFor("the whole photo", () -> "Chegada a Braga".equals(text(detail, R.id.subcategory)));
        assertEquals("info5.jpg", BDHelper.getHelper().getInfoById("5").getImageLink());
        // Storage permissions are granted just before the download button, so saving proceeds and
        // raises the success toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        detail.findViewById(R.id.button_download).performClick();
        assertEquals("Imagem guardada com sucesso.", ShadowToast.getTextOfLatestToast());
        assertNotNull(BDHelper.getHelper().getInfoById("5").getPathToGallery());
        assertEquals("the fetched photo stays", "info5.jpg", BDHelper.getHelper().getInfoById("5").getImageLink());

        // Opened without an item: it backs out at once.
        Fragment shown = top(main);
        // An ImageDetail given only a theme and no item is opened. The wait requires it to reach
        // DESTROYED, and the same screen as before must be back on top, compared by identity.
        ImageDetail none = with(new ImageDetail(), "INFO_THEME", "GALERIA");
        main.performTransaction(none);
        waitFor("the way back", () -> none.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED);
        assertTrue(top(main) == shown);
    }

    @Test
    public void wallpapersAndThePhotosOfOneSubcategory() throws Exception {
        MainActivity main = openMain();
        tap(main, R.id.line1_bt10).getView().findViewById(R.id.wallpapers).performClick();
        ImageGrid wallpapers = onTop(main, ImageGrid.class);
        GridView walls = wallpapers.getView().findViewById(R.id.gridview);
        // The grid opened by the hashtag menu's wallpapers button must hold one wallpaper.
        waitFor("the wallpaper", () -> walls.getAdapter().getCount() == 1);

        LinearLayout rows = open(main, with(new PreGallery(), "INFO_THEME", "GALERIA")).getView().findViewById(R.id.main_content);
        // Two subcategory rows are expected, and the second being a TextView means both were
        // added. Their order is not assumed, so Música is picked by its text.
        waitFor("the subcategories", () -> rows.getChildCount() == 2 && rows.getChildAt(1) instanceof TextView);
        TextView first = (TextView) rows.getChildAt(0);
        ("Música".equals(first.getText().toString()) ? first : rows.getChildAt(1)).performClick();
        // The wait requires a grid other than the wallpaper grid, which is still in the back
        // stack.
        waitFor("the photos of Música", () -> top(main) instanceof ImageGrid && top(main) != wallpapers);
        GridView photos = onTop(main, ImageGrid.class).getView().findViewById(R.id.gridview);
        waitFor("one photo", () -> photos.getAdapter().getCount() == 1);
        assertEquals("Noite no cais", ((ItemInfo) photos.getAdapter().getItem(0)).getTitle());
    }

    /** A refresh that fails after its screen was left tells nothing (the screen is no longer there to tell it). */
    @Test
    public void galleriesLeftBeforeTheirRefreshFailsStayQuiet() throws Exception {
        MainActivity main = openMain();
        // With the server stopped, every refresh fails. Each screen is left before its refresh
        // fails, and a second later the menu must still be on top.
        server.stop();
        leaveWhileRefreshing(main, with(new PreGallery(), "INFO_THEME", "GALERIA"));
        leaveWhileRefreshing(main, with(new ImageGrid(), "INFO_THEME", "GALERIA"));
        leaveWhileRefreshing(main, new DetailedList360());
        idleASecond();
        assertTrue(top(main) instanceof MenuXadrez);
    }

    /** Opens the screen as a caller does and goes back once it has sent its refresh, before any answer is handled. */
    static void leaveWhileRefreshing(MainActivity main, Fragment screen) throws Exception {
        main.performTransaction(screen);
        // executePendingTransactions returns true once it has run something. The loop retries
        // every 20 ms, up to 100 times (about two seconds), because the transaction may not be
        // queued yet.
        for (int i = 0; i < 100 && !main.getSupportFragmentManager().executePendingTransactions(); i++) {
            Thread.sleep(20);
        }
        // The screen must have a view before back is pressed, so it has started before it is
        // removed.
        assertTrue(screen.getView() != null);
        main.onBackPressed();
        assertFalse(screen.isAdded());
    }

    /** Runs the main looper for a second, time enough for an answer from this machine. */
    static void idleASecond() throws Exception {
        // The condition only turns true after a thousand milliseconds of wall-clock time, so
        // waitFor works as a timed wait here.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void photo360OpensTheViewerOrSaysTheDownloadFailed() throws Exception {
        MainActivity main = openMain();
        // A third 360 file with an empty IMAGE is added, so the list has three rows and index 2
        // has no thumbnail.
        admin("files360", "{\"ROW_ID\": 3, \"NAME\": \"ponte\", \"EXTENSION\": \"jpg\", \"LINK\": \"\", \"LOCATION\": \"\", \"TITLE\": \"Sem miniatura\","
                + " \"TYPE\": \"image\", \"TAG\": \"3\", \"DESCRIPTION_2\": \"\", \"DESCRIPTION_3\": \"\", \"THEME\": \"17\", \"IMAGE\": \"\", \"FILE\": \"png:8d6e63\"}");
        tap(main, R.id.line1_bt8).getView().findViewById(R.id.fotografias360).performClick();
        DetailedList360 list = onTop(main, DetailedList360.class);
        waitFor("the 360 photos", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3);
        list.getListView().performItemClick(null, 0, 0);
        Intent[] viewer = new Intent[1];
        // The viewer starts only after the file is downloaded, so the intent is polled. It is kept
        // in a one-element array so it can be used after the lambda.
        waitFor("the viewer", () -> (viewer[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ImageDetail360.class.getName(), viewer[0].getComponent().getClassName());
        // The viewer intent's INFO_THEME names the downloaded file inside the app's files
        // directory.
        assertTrue(new File(main.getFilesDir(), viewer[0].getStringExtra("INFO_THEME")).exists());
        ImageDetail360 panorama = Robolectric.buildActivity(ImageDetail360.class, viewer[0]).setup().get();
        assertEquals(main.getString(R.string.menu_imagens360), text(panorama.getWindow().getDecorView(), R.id.titlenavigationBar));

        // Deleting files360/2 makes the download for row 1 fail. That must show the generic error
        // dialog and start no viewer.
        delete("files360/2");
        list.getListView().performItemClick(null, 1, 1);
        waitFor("the error", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals(main.getString(R.string.error_message), message());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A row without a thumbnail, drawn in a row view that showed another's, shows no picture.
        View row = list.getListAdapter().getView(0, null, list.getListView());
        row = list.getListAdapter().getView(2, row, list.getListView());
        assertEquals("Sem miniatura", text(row, R.id.title));
        assertEquals(View.GONE, row.findViewById(R.id.image_360).getVisibility());

        // Asked again, and the screen left before the download fails: nothing more is told.
        server.stop();
        list.getListView().performItemClick(null, 1, 1);
        main.onBackPressed();
        idleASecond();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void newsListOpensANewsItemWithItsImage() throws Exception {
        MainActivity main = openMain();
        NewsMain news = open(main, new NewsMain());
        // Three news items are expected. Index 1 opens NewsView, and the whole item counts as
        // fetched once its stored image link becomes news2.jpg.
        waitFor("the news", () -> news.getListView().getAdapter().getCount() == 3);
        news.getListView().performItemClick(null, 1, 1);
        View item = onTop(main, NewsView.class).getView();
        waitFor("the whole news", () -> "news2.jpg".equals(BDHelper.getHelper().getNewsById("2").getImagelink()));
        assertEquals("Bilhetes à venda", text(item, R.id.title));
        item.findViewById(R.id.openInBrowser).performClick();
        // The browser button starts a view of the item's link.
        assertEquals("https://bilhetes.festival-rota.example/", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreMenuShowsTheWeatherOrSaysItIsOffline() throws Exception {
        MainActivity main = openMain();
        MenuMais more = open(main, new MenuMais());
        more.getView().findViewById(R.id.tempo).performClick();
        WeatherMain weather = onTop(main, WeatherMain.class);
        ViewPager days = weather.getView().findViewById(R.id.poll_viewpager);
        // Both the pager adapter and the first day fragment's view must exist before the day is
        // read. There are five pages, one per day.
        waitFor("the weather", () -> days.getAdapter() != null && weather.getChildFragmentManager().getFragments().get(0).getView() != null);
        assertEquals(5, days.getAdapter().getCount());
        View today = weather.getChildFragmentManager().getFragments().get(0).getView();
        // City, temperature and wind speed are joined with spaces, so one assert checks all three.
        assertEquals("Amadora 27 3.1m/s", text(today, R.id.cityName) + " " + text(today, R.id.degrees) + " " + text(today, R.id.windspeed));
        main.onBackPressed();

        // Offline, the weather screen still builds its pager, but it raises the offline message
        // dialog.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        more.getView().findViewById(R.id.tempo).performClick();
        WeatherMain offline = onTop(main, WeatherMain.class);
        waitFor("the offline pass", () -> ((ViewPager) offline.getView().findViewById(R.id.poll_viewpager)).getAdapter() != null);
        assertEquals(main.getString(R.string.tempo_di_message), message());
    }

    @Test
    public void carouselOfPartnersOpensThePartner() throws Exception {
        MainActivity main = openMain();
        // The Parceiros rows must be stored before the carousel opens, because its covers are
        // checked against them.
        waitFor("the partners", () -> !BDHelper.getHelper().getInfo("Parceiros").isEmpty());
        FancyCoverFlow flow = open(main, MenuCarrossel.newInstance()).getView().findViewById(R.id.fancyCoverFlow);
        waitFor("the covers", () -> flow.getAdapter() != null);
        View cover = flow.getAdapter().getView(0, null, flow);
        assertEquals("Padaria do Largo", text(cover, R.id.text_title));
        // Clicking the first cover opens a DetailFragment whose title argument is that partner.
        flow.performItemClick(cover, 0, 0);
        assertEquals("Padaria do Largo", onTop(main, DetailFragment.class).getArguments().getString("title"));
    }

    @Test
    public void directoryListsInTheChosenOrder() throws Exception {
        MainActivity main = openMain();
        admin("infos", String.format(INFO, 20, "Alfa Lda", "", "Têxtil", "Directorio"));
        admin("infos", String.format(INFO, 21, "Zeta Lda", "", "Alimentação", "Directorio"));
        // The area button opens the list pages. The wait looks for any page with both rows and
        // Zeta Lda first, which follows the area order (Alimentação before Têxtil) rather than the
        // title order.
        open(main, with(new Directory(), "INFO_THEME", main.getString(R.string.menu_directorio)))
                .getView().findViewById(R.id.button_area).performClick();
        ViewPagerWithList pages = onTop(main, ViewPagerWithList.class);
        waitFor("the directory", () -> pages.getChildFragmentManager().getFragments().stream().anyMatch(page -> page.getView() != null
                && ((ListFragment) page).getListView().getCount() == 2
                && "Zeta Lda".equals(((ItemInfo) ((ListFragment) page).getListView().getItemAtPosition(0)).getTitle())));
    }

    @Test
    public void emailFormsCheckTheirFieldsThenWriteToTheEvent() throws Exception {
        MainActivity main = openMain();
        waitFor("the contact address", () -> App.getInstance().getPreferences().contains("MAIL_CONTACTO"));
        View form = open(main, new Form()).getView();
        form.findViewById(R.id.submit_bt).performClick();
        // An empty form shows the validation message. Name and question then get the same text,
        // and email gets a valid address.
        assertEquals("Preencha todos os campos, com um e-mail válido.", message());
        type(form, "Ana", R.id.name, R.id.question);
        type(form, "ana.silva@exemplo.pt", R.id.email);
        form.findViewById(R.id.submit_bt).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:info@festival-rota.example", mail.getDataString());

        View registry = open(main, new Registry()).getView();
        registry.findViewById(R.id.submit).performClick();
        assertEquals(main.getString(R.string.fill_form), message());
        // The registry needs all six fields; five of them get 12345.
        type(registry, "12345", R.id.nomeEdit, R.id.especialidadeEdit, R.id.ordemEdit, R.id.instituicaoEdit, R.id.telemovelEdit);
        type(registry, "ana.silva@exemplo.online", R.id.emailEdit);
        registry.findViewById(R.id.submit).performClick();
        // The registry mail is started for a result. Returning RESULT_OK takes the app back to the
        // question form.
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("mailto:info@festival-rota.example", ((Intent) sent.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, null);
        waitFor("the question form again", () -> top(main) instanceof Form);
    }

    @Test
    public void eventFeedLoadsOnPullAndBearsAnEmptyPageAndBeingOffline() throws Exception {
        MainActivity main = openMain();
        admin("infos", String.format(INFO, 30, "Novo acesso ao recinto", "", "", "Informacoes"));
        MainFeed feed = open(main, with(new MainFeed(), "INFO_THEME", "Feed"));
        ListView rows = feed.getListView();
        // pull triggers the swipe refresh. At least three rows must load, with the seeded row
        // first.
        pull(feed.getView().findViewById(R.id.swipe_container));
        waitFor("the feed", () -> rows.getAdapter() != null && rows.getCount() >= 3);
        assertEquals("Novo acesso ao recinto", ((Feed) rows.getItemAtPosition(0)).getTitle());
        // The last row bound twice before its older page comes asks for that page (five rows) once.
        int last = rows.getCount() - 1;
        rows.getAdapter().getView(last, null, rows);
        rows.getAdapter().getView(last, null, rows);
        // Waiting for more than last + 1 rows shows the older page has arrived. The later count of
        // last + 1 + 5 shows it was appended once, not once per bind.
        waitFor("the older page", () -> rows.getCount() > last + 1);
        int shown = rows.getCount();
        pull(feed.getView().findViewById(R.id.swipe_container));
        // A second pull with nothing new ends the refresh and leaves the row count unchanged.
        waitFor("the empty update", () -> !((SwipeRefreshLayout) feed.getView().findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(shown, rows.getCount());
        assertEquals(last + 1 + 5, rows.getCount());

        // Offline, opening the feed shows the info error dialog straight away.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(main, with(new MainFeed(), "INFO_THEME", "Feed"));
        assertEquals(main.getString(R.string.erro_message_info), message());
    }

    @Test
    public void liveShowsTheStreamThenTheMapPanel() throws Exception {
        openMain();
        // The Live row carries "on" as its title and the stream address in URL, and the activity
        // is built with INFO_THEME Live.
        admin("infos", String.format(INFO, 31, "on", "https://video.example/live.m3u8", "", "Live"));
        ActivityController<Live> screen = Robolectric.buildActivity(Live.class,
                new Intent(RuntimeEnvironment.getApplication(), Live.class).putExtra("INFO_THEME", "Live")).setup();
        Live live = screen.get();
        VideoView video = live.findViewById(R.id.videoSurface);
        waitFor("the stream", () -> "https://video.example/live.m3u8".equals(shadowOf(video).getVideoURIString()));
        // Fragment index 1 is the map panel, which stays hidden until button2 is pressed.
        Fragment map = live.getSupportFragmentManager().getFragments().get(1);
        assertTrue(map instanceof MapsFragment && map.isHidden());
        live.findViewById(R.id.button2).performClick();
        GoogleMap[] google = new GoogleMap[1];
        waitFor("the map panel", () -> !map.isHidden());
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        // getMapAsync hands back the map. The wait needs at least three markers and exactly one
        // polyline.
        waitFor("the points and route", () -> google[0] != null && google[0].getMarkers().size() >= 3 && google[0].getPolylines().size() == 1);
        // Only the main stage has a thumbnail: the first-aid post after it keeps the default marker.
        assertTrue(google[0].getMarkers().stream().anyMatch(m -> "Concertos todas as noites".equals(m.getTitle()) && m.getIcon() != null));
        assertTrue(google[0].getMarkers().stream().anyMatch(m -> "Cruz Vermelha, 24 horas".equals(m.getTitle()) && m.getIcon() == null));
        // The activity is taken through pause, stop and destroy, so its lifecycle ends inside the
        // test.
        screen.pause().stop().destroy();
    }

    /**
     * Gives the fragment a new Bundle with one string argument, replacing any it had. It returns
     * the same fragment so the call can be passed inline.
     */
    public static <T extends Fragment> T with(T screen, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        screen.setArguments(bundle);
        return screen;
    }

    /** Opens the screen as a caller does (MainActivity.performTransaction) and waits for it on top. */
    public static <T extends Fragment> T open(MainActivity main, T screen) throws Exception {
        main.performTransaction(screen);
        // The wait compares this exact instance with the top fragment, so an earlier screen of the
        // same class does not count.
        waitFor(screen.getClass().getSimpleName(), () -> top(main) == screen && screen.getView() != null);
        return screen;
    }

    static String message() {
        // Reads the message of the latest dialog whether or not it is still showing, unlike
        // dialogText.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    static void type(View form, String text, int... ids) {
        // Every listed field gets the same text, so one call can fill several fields.
        for (int id : ids) {
            ((EditText) form.findViewById(id)).setText(text);
        }
    }
}
