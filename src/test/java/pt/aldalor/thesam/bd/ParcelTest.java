/*
 * Sends ItemInfo, FeedElement and FeedComment through an Android Parcel and checks that their
 * fields come back unchanged. roundTrip writes a value, rewinds the parcel and rebuilds it with
 * the type's CREATOR. The ItemInfo test also sends a list inside a Bundle, and the feed test
 * checks that comments travel nested inside their element.
 */
package pt.aldalor.thesam.bd;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Builds a new object from what value writes. The parcel is recycled afterwards, since the
     * copy is already built from the values read.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; without this rewind the creator would read from
        // there and not from the first field.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void itemInfoSurvivesAParcel() {
        // option_2 is left unset, so a null between option_1 and option_3 must keep its slot and
        // not shift option_3's value.
        ItemInfo item = new ItemInfo();
        item.setId("7");
        item.setTitle("Title");
        item.setDescription("Desc");
        item.setUrl("U");
        item.setOption_1("o1");
        item.setOption_3("o3");
        item.setTheme("Informacoes");
        item.setSubcategory("Sub");
        item.setImageLink("info7.jpg");
        item.setThumbnail("infoThumb7.jpg");
        item.setPathToGallery("content://g/7");

        ItemInfo copy = roundTrip(item, ItemInfo.CREATOR);
        assertEquals("7", copy.getId());
        assertEquals("Title", copy.getTitle());
        assertEquals("Desc", copy.getDescription());
        assertEquals("o1", copy.getOption_1());
        assertNull(copy.getOption_2());
        assertEquals("o3", copy.getOption_3());
        assertEquals("Sub", copy.getSubcategory());
        assertEquals("info7.jpg", copy.getImageLink());
        assertEquals("infoThumb7.jpg", copy.getThumbnail());
        assertEquals("content://g/7", copy.getPathToGallery());

        // A list of them goes through a Bundle the way ListFragment saves it.
        ArrayList<ItemInfo> list = new ArrayList<>();
        list.add(item);
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putParcelableArrayList("ITEMS", list);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader lets the restored Bundle create ItemInfo objects when the list is read
        // out of it.
        android.os.Bundle restored = parcel.readBundle(ItemInfo.class.getClassLoader());
        parcel.recycle();
        ArrayList<ItemInfo> items = restored.getParcelableArrayList("ITEMS");
        assertEquals("Title", items.get(0).getTitle());
    }

    @Test
    public void feedElementWithCommentsSurvivesAParcel() {
        ArrayList<FeedComment> comments = new ArrayList<>();
        // The second comment has no photo and a created time in another form; that text must come
        // back exactly as given.
        comments.add(new FeedComment(4, "http://p/4.jpg", "Hello", "Ana", "2018-08-05T14:05:00"));
        comments.add(new FeedComment(5, null, "Hi", "Rui", " 10:00, 05 Aug"));
        FeedElement element = new FeedElement("Post", 3, true, 9, "http://p/9.jpg", "Eva", 42, "http://p/x.jpg",
                "2018-08-05T14:00:00", comments);

        FeedElement copy = roundTrip(element, FeedElement.CREATOR);
        assertEquals("Post", copy.getText());
        assertEquals(3, copy.getLikes());
        assertEquals(true, copy.getLiked());
        assertEquals(42, copy.getPost_id());
        assertEquals("Eva", copy.getUser_name());
        assertEquals("http://p/x.jpg", copy.getPhoto());
        // Compared with the original's getDate rather than a literal, so the check holds whatever
        // getDate makes of the created text.
        assertEquals(element.getDate(), copy.getDate());
        // Both comments come back inside the element's copy, so the nested list is written with
        // its element.
        assertEquals(2, copy.getComments().size());

        // Kotlin names the getters of internal properties with the module name: getCreated$thesam.
        FeedComment first = roundTrip(comments.get(0), FeedComment.CREATOR);
        assertEquals(comments.get(0).getCreated$thesam(), first.getCreated$thesam());
        // Read through the element's copy, this checks a comment with a null photo and its text
        // after the nested round trip.
        assertEquals(" 10:00, 05 Aug", copy.getComments().get(1).getCreated$thesam());
        assertEquals("Hi", copy.getComments().get(1).getText$thesam());
    }
}
