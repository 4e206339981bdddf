package pt.aldalor.thesam.services;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.TestSupport;
import pt.aldalor.thesam.bd.BDHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules that every content job rests on: the token, the sync calls and their error path. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeTest extends TestSupport {

    private final List<Object> answers = new ArrayList<>();
    private BackOffice bo;
    private SharedPreferences preferences;

    @Before
    public void takeTheAppsBackOffice() {
        bo = App.getInstance().getBO();
        preferences = App.getInstance().getPreferences();
    }

    @Test
    public void tokenIsReusedUntilItExpires() throws Exception {
        bo.getToken(answers::add);
        waitFor("a token", () -> answers.size() == 1);
        bo.getToken(answers::add);
        assertEquals(answers.get(0), answers.get(1));

        preferences.edit().putLong("MYTOKENDATE", System.currentTimeMillis() - 1).apply();
        bo.getToken(answers::add);
        waitFor("a new token", () -> answers.size() == 3);
        assertNotEquals(answers.get(0), answers.get(2));
    }

    @Test
    public void syncPagesStoresUpdatesAppliesDeletesAndRemembersItsDate() throws Exception {
        bo.getUpdatesAndDeletesPointsByEvent(0, 1, answers::add);
        waitFor("every page", () -> preferences.contains("pointsData"));
        assertEquals(3, BDHelper.getHelper().getPoints().size());
        String date = preferences.getString("pointsData", null);

        String id = BDHelper.getHelper().getPoints().get(0).getId();
        delete("points/" + id);

        bo.getUpdatesAndDeletesPointsByEvent(0, 20, answers::add);
        waitFor("the delete", () -> BDHelper.getHelper().getPoints().size() == 2);
        assertNull(BDHelper.getHelper().getOnePointRow(id));
        waitFor("a newer date", () -> !date.equals(preferences.getString("pointsData", null)));
    }

    @Test
    public void failedRequestReachesTheListenerAsError() throws Exception {
        bo.getToken(answers::add);
        waitFor("a token", () -> answers.size() == 1);
        assertNotNull(answers.get(0));
        server.stop();
        bo.getUpdatesAndDeletesPointsByEvent(0, 20, answers::add);
        waitFor("the error", () -> answers.size() == 2);
        assertEquals("error", answers.get(1));
    }
}
