/*
 * Robolectric tests for the news and curiosity lists and for the contacts form. The first test
 * seeds three info rows and opens news through its menu. It follows the image to the zoom
 * activity, then goes back and opens the Lifestyle curiosities. The second opens the contacts list
 * through Utils.createDetailedList: an empty message only raises a toast, and a filled one starts
 * a mail to the stored contact.
 */
package pt.aldalor.thesam.content;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.thesam.zcustoms.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** News and curiosity lists with the image zoom; the contacts form of the same list screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends ContentSupport {

    @Test
    public void newsAndCuriositySubcategoriesListTheirRows() throws Exception {
        admin("infos", info(50, "Noticias", "Abertura das portas", "IMAGES", "png:112233").toString());
        admin("infos", info(51, "Curiosidades", "Dormir bem", "SUBCATEGORY", "Lifestyle").toString());
        admin("infos", info(52, "Curiosidades", "Comer fruta", "SUBCATEGORY", "Nutrição").toString());
        MainActivity main = openMain();
        open(main, () -> click(main, R.id.line1_bt4));
        ListFragment news = (ListFragment) open(main, () -> click(top(main).getView(), R.id.noticias));
        // getChildCount counts the row views laid out, so 1 means the single news row has been
        // drawn and its title can be read from the list.
        waitFor("the news row", () -> news.getListView().getChildCount() == 1);
        assertEquals("Notícias", text(news.getView(), R.id.titlenavigationBar));
        assertEquals("Abertura das portas", text(news.getListView(), R.id.title));

        // Tapping the row image starts the zoom activity, which is then built from that intent so
        // its title and drawable can be checked.
        news.getListView().findViewById(R.id.imageTop).performClick();
        ImageZoomDetailActivity zoom = Robolectric.buildActivity(ImageZoomDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The zoom title shows the theme as stored, Noticias, while the list title reads Notícias.
        assertEquals("Noticias", text(zoom.getWindow().getDecorView(), R.id.titlenavigationBar));
        assertNotNull(((ImageView) zoom.findViewById(R.id.image_zoom)).getDrawable());

        // Back from the news list, so the top screen is the one holding the curiosities button.
        main.onBackPressed();
        open(main, () -> click(top(main).getView(), R.id.curiosidades));
        ListFragment lifestyle = (ListFragment) open(main, () -> click(top(main).getView(), R.id.lifestyle));
        waitFor("the lifestyle row", () -> lifestyle.getListView().getChildCount() > 0);
        assertEquals("Lifestyle", text(lifestyle.getView(), R.id.titlenavigationBar));
        // Two curiosities were seeded, but only the Lifestyle one is listed, so the count is 1.
        assertEquals(1, lifestyle.getListView().getCount());
        assertEquals("Dormir bem", text(lifestyle.getListView(), R.id.title));
    }

    @Test
    public void contactsFormNeedsTextAndMailsTheContact() throws Exception {
        MainActivity main = openMain();
        waitForParameter("MAIL_CONTACTO");
        ListFragment contacts = (ListFragment) open(main, () -> Utils.createDetailedList(main, main.getString(R.string.menu_contactos)));
        ListView list = contacts.getListView();
        // The list holds two rows, the contact and the form, and both must be there before the
        // form's button is looked up.
        waitFor("the contact and the form", () -> list.getCount() == 2);
        click(list, R.id.sendSubmitEmail);
        // An empty message is refused with a toast.
        assertEquals("Insira texto para enviar o email", ShadowToast.getTextOfLatestToast());
        ((EditText) list.findViewById(R.id.editMessage)).setText("Há estacionamento?");
        click(list, R.id.sendSubmitEmail);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail is wrapped in a chooser. The recipient array holds the stored contact address,
        // and the body is the typed text.
        assertArrayEquals(new String[]{"info@festival-rota.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Há estacionamento?", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
