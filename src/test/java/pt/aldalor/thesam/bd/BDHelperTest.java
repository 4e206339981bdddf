/*
 * Checks BDHelper's writes and reads for news, info items, subcategories, categories and publicity
 * on a database the helper opens over the Robolectric application. setUp builds a new helper
 * before each test and tearDown closes it after. Each test stores rows with the createOrUpdate and
 * insert methods, then reads them back by id, title, theme, subcategory, type and day, or deletes
 * them and checks that nothing is found. Theme and subcategory lookups take labels from string
 * resources and must match rows stored with the plain theme names.
 */
package pt.aldalor.thesam.bd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BDHelperTest {

    /**
     * Supplies the string resources that the theme queries receive as labels.
     */
    private App app;
    private BDHelper db;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // Each test gets a helper of its own, built on the application context.
        db = new BDHelper(app);
    }

    @After
    public void tearDown() {
        // Releases the database the helper opened during the test.
        db.close();
    }

    /**
     * The title is always "T" plus the id, so item "9" is titled "T9" and can be found again by
     * name. A null order leaves the order value unset rather than storing a number.
     */
    private static ItemInfo info(String id, String theme, Integer order, String subcat, String subcatId) {
        ItemInfo item = new ItemInfo();
        item.setId(id);
        item.setTitle("T" + id);
        item.setTheme(theme);
        if (order != null)
            item.setOrderValue(order);
        item.setSubcategory(subcat);
        item.setSubcategory_id(subcatId);
        return item;
    }

    /**
     * Keeps the list's order, so ordering assertions can compare plain id strings.
     */
    private static List<String> ids(List<ItemInfo> items) {
        List<String> ids = new ArrayList<>();
        for (ItemInfo item : items)
            ids.add(item.getId());
        return ids;
    }

    @Test
    public void entitiesAreSavedAndReadBack() throws Exception {
        // Only the id and created time are set here; getNews must still list item 2 ahead of this
        // one.
        ItemNew older = new ItemNew();
        older.setId("1");
        older.setCreated("2018-08-01T10:00:00");
        db.createOrUpdateItemNew(older);
        ItemNew news = new ItemNew();
        news.setId("2");
        news.setTitle("Title");
        news.setSubtitle("Sub");
        news.setDescription("Desc");
        news.setUrl("http://example.org");
        news.setCreated("2018-08-02T10:00:00");
        news.setThumbnail("newsThumb2.jpg");
        news.setImagelink("news2.jpg");
        db.createOrUpdateItemNew(news);

        ItemNew read = db.getNewsById("2");
        assertEquals("Title", read.getTitle());
        assertEquals("Sub", read.getSubtitle());
        assertEquals("Desc", read.getDescription());
        assertEquals("http://example.org", read.getUrl());
        assertEquals("newsThumb2.jpg", read.getThumbnail());
        assertEquals("news2.jpg", read.getImagelink());
        // The read flag is never set, so it must come back as null and not as false.
        assertNull(read.getRead());
        assertEquals("2", db.getNews().get(0).getId());

        ItemInfo item = info("9", "Informacoes", 3, "Sub", "s1");
        item.setDescription("D");
        item.setUrl("U");
        item.setImageLink("info9.jpg");
        item.setThumbnail("infoThumb9.jpg");
        item.setOption_1("o1");
        item.setOption_4("o4");
        item.setPathToGallery("content://g/9");
        db.createOrUpdateItemInfo(item);
        ItemInfo readInfo = db.getInfoById("9");
        assertEquals("T9", readInfo.getTitle());
        assertEquals("info9.jpg", readInfo.getImageLink());
        assertEquals("infoThumb9.jpg", readInfo.getThumbnail());
        assertEquals("o1", readInfo.getOption_1());
        assertEquals("o4", readInfo.getOption_4());
        assertEquals("content://g/9", readInfo.getPathToGallery());
        // A lookup by the title finds the item whose title was made from id "9".
        assertEquals("9", db.getInfoByName("T9").getId());
    }

    @Test
    public void themedAndSubcategoryQueries() throws Exception {
        // Four items share a theme, with order values 0, none, 2 and 1; "e" has another theme and
        // must be left out of every Informacoes result.
        db.createOrUpdateItemInfo(info("a", "Informacoes", 0, "X", null));
        db.createOrUpdateItemInfo(info("b", "Informacoes", null, "Y", null));
        db.createOrUpdateItemInfo(info("c", "Informacoes", 2, "X", null));
        db.createOrUpdateItemInfo(info("d", "Informacoes", 1, "Y", null));
        db.createOrUpdateItemInfo(info("e", "Contactos", 1, "X", null));

        String label = app.getString(R.string.menu_informacoes);
        // The expected list reverses the order in which the rows were stored (a, b, c, d), not
        // their order values: d has 1 and c has 2, yet d comes first.
        assertEquals(java.util.Arrays.asList("d", "c", "b", "a"), ids(db.getInfo(label)));
        // Only the subcategory X rows are kept, in the same reversed order: c before a.
        assertEquals(java.util.Arrays.asList("c", "a"), ids(db.getInfoByThemeAndSubcat(label, "X")));

        db.createOrUpdateItemInfo(info("g1", "Galeria", 1, "S1", "s1"));
        db.createOrUpdateItemInfo(info("g2", "Galeria", 2, "S1", "s1"));
        // Two subcategories belong to Galeria and one to Contactos. Of the two Galeria ones, only
        // s1 has items (g1 and g2), and the result must hold just s1, so a subcategory with no
        // items is not listed.
        for (String[] sub : new String[][]{{"s1", "Galeria"}, {"s2", "Galeria"}, {"s3", "Contactos"}}) {
            ItemSubcategory subcategory = new ItemSubcategory();
            subcategory.setId(sub[0]);
            subcategory.setName("N" + sub[0]);
            subcategory.setTheme(sub[1]);
            db.createOrUpdateItemSubcategory(subcategory);
        }
        List<ItemSubcategory> subcats = db.getSubcatsByTheme(app.getString(R.string.galeria));
        assertEquals(1, subcats.size());
        assertEquals("Ns1", subcats.get(0).getName());
    }

    @Test
    public void bannerIsShownFromItsFirstToItsLastDay() throws Exception {
        ItemPublicity banner = new ItemPublicity();
        banner.setId("p1");
        banner.setType("Banner");
        banner.setActive("active");
        banner.setBeginDate("2018-08-04 08:30:00");
        banner.setEndDate("2018-08-15 18:00:00");
        db.createOrUpdateItemPublicity(banner);

        // The same form MainActivity and SplashScreen pass.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // clock reads a time of day, and day formats only the date, dropping that time.
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // 07:00 on the first day is before the 08:30 begin time, yet the banner counts, because
        // the query receives only the day.
        assertEquals(1, db.getListOfBanners("Banner", day.format(clock.parse("2018-08-04 07:00"))).size());
        // Likewise 20:00 on the last day is after the 18:00 end and still counts.
        assertEquals(1, db.getListOfBanners("Banner", day.format(clock.parse("2018-08-15 20:00"))).size());
        // One minute into the day after the end is outside the range.
        assertEquals(0, db.getListOfBanners("Banner", day.format(clock.parse("2018-08-16 00:01"))).size());
        assertEquals(0, db.getListOfBanners("Banner", day.format(clock.parse("2018-08-03 23:59"))).size());
        // A query for another type finds nothing, even on a day inside the range.
        assertEquals(0, db.getListOfBanners("Interstitial", "2018-08-10").size());
    }

    @Test
    public void deletesRemoveTheirRows() throws Exception {
        // A subcategory with only its id is enough to create a row and then delete it.
        ItemSubcategory subcategory = new ItemSubcategory();
        subcategory.setId("s1");
        db.createOrUpdateItemSubcategory(subcategory);
        db.deleteSubcategoryRow("s1");
        assertNull(db.getSubcategoryById("s1"));

        // Both categories are linked to the same trial t1, named "Trial".
        for (String id : new String[]{"c1", "c2"}) {
            ItemCategory category = new ItemCategory();
            category.setId(id);
            category.setName("N" + id);
            db.createOrUpdateItemCategory(category);
            ItemCategoryTrialRel relation = new ItemCategoryTrialRel();
            relation.setCategoryId(id);
            relation.setTrialId("t1");
            relation.setTrialName("Trial");
            db.insertCategoryTrialRel(relation);
        }
        // Deleting c1 must also remove its link to t1, while c2 keeps its own link, so the lookup
        // by trial name then finds a single category.
        db.deleteCategoryRow("c1");
        assertNull(db.getCategoryById("c1"));
        assertFalse(db.searchItemCategoryTrialByIds("c1", "t1"));
        assertTrue(db.searchItemCategoryTrialByIds("c2", "t1"));
        assertEquals(1, db.getCategories("Trial").size());

        // An item with no subcategory and no subcategory id is still stored, so its delete can be
        // checked.
        db.createOrUpdateItemInfo(info("i1", "Informacoes", 1, null, null));
        db.deleteInfoRow("i1");
        assertNull(db.getInfoById("i1"));
    }
}
