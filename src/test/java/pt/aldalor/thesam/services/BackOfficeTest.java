/*
 * Exercises BackOffice, the client App hands out, against the test back office. It covers token
 * caching in preferences, paged sync calls that write through BDHelper and record a per-resource
 * date, stored images, click counters, user calls and the error path. Every call takes a listener,
 * and answers::add collects each reply in arrival order, so tests wait on the size of answers and
 * then read its entries by index. Some tests first change admin data or preferences to push a call
 * into its failure branch, where the listener receives the string "error".
 */
package pt.aldalor.thesam.services;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.TestSupport;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemPublicity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules that every content screen rests on: the token, the sync calls and their error path. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeTest extends TestSupport {

    /**
     * Shared by every call within one test, so index n holds the n-th reply received.
     */
    private final List<Object> answers = new ArrayList<>();
    private BackOffice bo;
    private SharedPreferences preferences;

    @Before
    public void takeTheAppsBackOffice() {
        // Taking App's own instance keeps the test on the same preferences and database the code
        // under test uses.
        bo = App.getInstance().getBO();
        preferences = App.getInstance().getPreferences();
    }

    @Test
    public void tokenIsReusedUntilItExpires() throws Exception {
        bo.getToken(answers::add);
        waitFor("a token", () -> answers.size() == 1);
        // While the stored token is still valid, a second request must answer with the same value.
        bo.getToken(answers::add);
        assertEquals(answers.get(0), answers.get(1));

        // Putting MYTOKENDATE one millisecond in the past marks the stored token as expired, which
        // forces a fresh request.
        preferences.edit().putLong("MYTOKENDATE", System.currentTimeMillis() - 1).apply();
        bo.getToken(answers::add);
        waitFor("a new token", () -> answers.size() == 3);
        assertNotEquals(answers.get(0), answers.get(2));
    }

    @Test
    public void syncPagesStoresUpdatesAppliesDeletesAndRemembersItsDate() throws Exception {
        // Even with 1 as the second argument, where later calls pass 20, all three points must end
        // up stored and the listener must be answered once for the whole run.
        bo.getUpdatesAndDeletesPointsByEvent(0, 1, answers::add);
        waitFor("every page", () -> preferences.contains("pointsData"));
        assertEquals(1, answers.size());
        assertEquals(3, BDHelper.getHelper().getPoints().size());
        // Kept so the later sync can be shown to move the recorded date forward.
        String date = preferences.getString("pointsData", null);

        String id = BDHelper.getHelper().getPoints().get(0).getId();
        // Removing the point on the back office side means the next sync must delete it locally
        // through its deletes list.
        delete("points/" + id);

        bo.getUpdatesAndDeletesPointsByEvent(0, 20, answers::add);
        waitFor("the delete", () -> BDHelper.getHelper().getPoints().size() == 2);
        assertNull(BDHelper.getHelper().getOnePointRow(id));
        // A successful run must replace pointsData with a newer value.
        waitFor("a newer date", () -> !date.equals(preferences.getString("pointsData", null)));
    }

    @Test
    public void pageThatFailsToStoreKeepsTheSyncDate() throws Exception {
        // A country without its thumbnail field fails to store.
        admin("countries", "{\"NAME\": \"Espanha\"}");
        // A page that fails to store must leave "countrisData" (spelled as the code under test
        // keys it) unset while the listener is still answered.
        bo.getClassificationCountries(0, 20, answers::add);
        waitFor("the countries", () -> answers.size() == 1);
        assertFalse(preferences.contains("countrisData"));
    }

    @Test
    public void subcategoryAndTrialWithOneIdKeepTheirOwnImages() throws Exception {
        bo.getClassificationTrials(0, 20, answers::add);
        waitFor("the trials", () -> answers.size() == 1);
        // The arguments "true" and "Galeria" are passed as they stand.
        bo.getUpdatesAndDeletesSubcategory("true", "Galeria", 0, 20, answers::add);
        waitFor("the subcategories", () -> answers.size() == 2);
        // A trial and a subcategory sharing id "1" both write image files. The trial's file must
        // still hold the trial's own IMAGE bytes, decoded from the back office row.
        File image = new File(App.getInstance().getFilesDir(), BDHelper.getHelper().getItemTrialById("1").getImage());
        assertArrayEquals(Base64.getDecoder().decode(rows("trials").getJSONObject(0).getString("IMAGE")), Files.readAllBytes(image.toPath()));
    }

    @Test
    public void clicksMadeWhileTheCountersAreSentAreKept() throws Exception {
        bo.getUpdatesAndDeletesPublicityByPage(1080, 0, 20, answers::add);
        waitFor("the adverts", () -> answers.size() == 1);
        ItemPublicity ad = BDHelper.getHelper().getPublicity().get(0);
        // Two clicks are stored locally and sent. A third arrives before the reply, and the
        // expected result of 1 (3 minus the 2 sent) shows the sent count is subtracted, not reset
        // to zero.
        ad.setNumberOfClicks(2);
        BDHelper.getHelper().createOrUpdateItemPublicity(ad);
        // A null listener is accepted for this call.
        bo.postClicksAndPrintsOfPublicity(null);
        ad.setNumberOfClicks(3); // a click while the counters are on their way
        BDHelper.getHelper().createOrUpdateItemPublicity(ad);
        // Waits until the reply rewrites the stored count away from the 3 set in the meantime.
        waitFor("the counters' answer", () -> BDHelper.getHelper().getPublicity().get(0).getNumberOfClicks() != 3);
        assertEquals(1, BDHelper.getHelper().getPublicity().get(0).getNumberOfClicks());
    }

    @Test
    public void registrationKeepsNoPasswordAndLookupAndLoginReportTheirOutcome() throws Exception {
        // Registration must leave no MYPASSWORD preference behind.
        bo.postUserByRegister("Rui Costa", "rui+festa@exemplo.pt", "segredo9", 2, answers::add);
        waitFor("the registration", () -> answers.size() == 1);
        assertFalse(preferences.contains("MYPASSWORD"));

        bo.getUsersByEmail("rui+festa@exemplo.pt", answers::add);
        waitFor("the lookup", () -> answers.size() == 2);
        // The lookup answers with a JSONObject whose EMAIL equals the address searched.
        assertEquals("rui+festa@exemplo.pt", ((JSONObject) answers.get(1)).getString("EMAIL"));

        // A profile whose TRACED cannot be read is not saved.
        admin("users", "{\"NAME\": \"Rita\", \"EMAIL\": \"rita@exemplo.pt\", \"PASS\": \"segredo2\", \"TRACED\": null}");
        // Because the TRACED field cannot be read, the login must end with the string "error".
        bo.getLoginUser("rita@exemplo.pt", "segredo2", answers::add);
        waitFor("the login", () -> answers.size() == 3);
        assertEquals("error", answers.get(2));
    }

    @Test
    public void postsTellTheListenerWhenTheyAreDoneOrFailed() throws Exception {
        // Only the arrival of some reply is checked for the upload.
        bo.postImageToFiles(1, "iVBORw0KGgo=", answers::add);
        waitFor("the upload", () -> answers.size() == 1);

        // A token the server no longer accepts: 401.
        preferences.edit().putString("MYTOKEN", "expired").putLong("MYTOKENDATE", System.currentTimeMillis() + 60000).apply();
        // The 401 caused by the rejected token must reach the listener as "error". The wait
        // accepts two or more answers, and only the second is checked.
        bo.postTestimonyEventInfo("Participacao", "Ana", "Que festa!", "", answers::add);
        waitFor("the testimony", () -> answers.size() >= 2);
        assertEquals("error", answers.get(1));
    }

    @Test
    public void failedRequestReachesTheListenerAsError() throws Exception {
        bo.getToken(answers::add);
        waitFor("a token", () -> answers.size() == 1);
        assertNotNull(answers.get(0));
        // A token is obtained while the server is still up, so the failure comes from the sync
        // request once the server is stopped.
        server.stop();
        bo.getUpdatesAndDeletesPointsByEvent(0, 20, answers::add);
        waitFor("the error", () -> answers.size() == 2);
        assertEquals("error", answers.get(1));
    }
}
