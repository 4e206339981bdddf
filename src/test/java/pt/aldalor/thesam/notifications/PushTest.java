/*
 * Drives the app's push handling under Robolectric. Token refresh is exercised through
 * FirebaseInstanceService and a later SplashScreen start. Incoming data messages go through
 * FirebaseMessagingService. Each test builds the service directly and calls its callback, then
 * inspects what was posted through the shadowed NotificationManager and the intent saved inside
 * each notification's PendingIntent. The helper message builds the data map, delivers it and finds
 * the posted notification by title, and assertOpens checks the target screen plus its Id and isNew
 * extras. A tap is replayed by building the target activity from that saved intent.
 */
package pt.aldalor.thesam.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.SplashScreen;
import pt.aldalor.thesam.TestSupport;
import pt.aldalor.thesam.notifications.activities.CalendarNotification;
import pt.aldalor.thesam.notifications.activities.ContentNotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push: the token reaches the back office; each message becomes a notification that opens its item. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends TestSupport {

    @Test
    public void tokenIsPostedAndStoredOnRefreshAndOnLaterStarts() throws Exception {
        // Both halves read the result back from the same "registration_id" preference, so the
        // second assertion proves the value was overwritten, not merely set once.
        final SharedPreferences preferences = App.getInstance().getPreferences();
        FirebaseInstanceId.setToken("token-refreshed");
        // The static setToken decides which token the service sees. Posting is asynchronous, so
        // the test polls admin's codes before checking the stored preference.
        Robolectric.buildService(FirebaseInstanceService.class).create().get().onTokenRefresh();
        waitFor("the refreshed token at the back office", () -> admin("codes", null).contains("\"token-refreshed\""));
        assertEquals("token-refreshed", preferences.getString("registration_id", null));

        // With FIRSTTIMEACCESS false, setting up SplashScreen is expected to send the newly set
        // token again and replace the stored one.
        preferences.edit().putBoolean("FIRSTTIMEACCESS", false).apply();
        FirebaseInstanceId.setToken("token-later");
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor("the token of a later start", () -> admin("codes", null).contains("\"token-later\""));
        assertEquals("token-later", preferences.getString("registration_id", null));
    }

    @Test
    public void eachMessageTypeBecomesANotification() throws Exception {
        openMain();
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        Context app = RuntimeEnvironment.getApplication();

        // Type "1" with id "1" is the agenda case. The body text shown is the item's, not the
        // "Toque para ver" subtitle the helper always sends, and the tap opens
        // CalendarNotification with Id "1" and no isNew flag.
        Notification agenda = message(service, "1", "1", "Agenda", null);
        assertEquals("Abertura oficial", agenda.extras.getString(Notification.EXTRA_TEXT));
        assertOpens(agenda, CalendarNotification.class, "1", false);
        // After the first message, the channel "my_channel_01" must exist, and its name must be
        // the R.string.notifications text.
        assertEquals(app.getString(R.string.notifications),
                app.getSystemService(NotificationManager.class).getNotificationChannel("my_channel_01").getName());

        // Type "2" carries no id, and its tap target is MainActivity itself.
        Notification open = message(service, "2", null, "Abrir", null);
        assertEquals(MainActivity.class.getName(), shadowOf(open.contentIntent).getSavedIntent().getComponent().getClassName());
        assertOpens(message(service, "3", "3", "Info", null), ContentNotification.class, "3", false);
        // Types "3" and "4" both open ContentNotification. Only "4" sets isNew to true, and its id
        // "2" passes through unchanged.
        assertOpens(message(service, "4", "2", "News", null), ContentNotification.class, "2", true);
        // Type "5" carries a url instead of an id. Its intent is ACTION_VIEW with that url as
        // data, not an app screen.
        Intent link = shadowOf(message(service, "5", null, "Link", "https://festival-rota.example/").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://festival-rota.example/", link.getDataString());

        // another type has no screen to open: the service shows nothing and carries on
        Map<String, String> unknown = new HashMap<>();
        // No assertion follows, so this part only requires onMessageReceived to return without
        // throwing for an unhandled type.
        unknown.put("type", "6");
        service.onMessageReceived(new RemoteMessage("sender", unknown));
    }

    @Test
    public void tappingANewsNotificationOpensTheItemOnlineThenFromTheStore() throws Exception {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // Building the activity from the notification's own saved intent means it receives exactly
        // the extras the service put there.
        Intent tap = shadowOf(message(service, "4", "2", "Notícia", null).contentIntent).getSavedIntent();

        ContentNotification online = Robolectric.buildActivity(ContentNotification.class, tap).setup().get();
        // With a network, the screen fetches item 2 from the back office, and the title appears
        // only after that answer, hence the poll.
        waitFor("the news item from the back office", () -> "Bilhetes à venda".equals(text(online, R.id.title)));
        online.findViewById(R.id.backbt).performClick();
        // The back button leaves the notification screen by starting MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(online).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection. The same title must then come
        // from what the first, online launch stored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ContentNotification offline = Robolectric.buildActivity(ContentNotification.class, tap).setup().get();
        assertEquals("Bilhetes à venda", text(offline, R.id.title));

        Intent agenda = shadowOf(message(service, "1", "2", "Agenda", null).contentIntent).getSavedIntent();
        // The network is restored before the calendar screen opens, so its item is fetched rather
        // than read from storage.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        CalendarNotification calendar = Robolectric.buildActivity(CalendarNotification.class, agenda).setup().get();
        waitFor("the agenda item from the back office", () -> "Concerto no rio".equals(text(calendar, R.id.title)));
    }

    @Test
    public void aMissingItemGoesBackToTheMainScreen() throws Exception {
        // Id "999" matches no item, and the screen is expected to finish and hand over to
        // MainActivity.
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), ContentNotification.class).putExtra("Id", "999");
        ContentNotification screen = Robolectric.buildActivity(ContentNotification.class, missing).setup().get();
        // The decision follows an asynchronous lookup, so isFinishing is polled instead of checked
        // once.
        waitFor("the screen to close", screen::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Hands the service a push message and returns the notification it posted. */
    private static Notification message(FirebaseMessagingService service, String type, String id, String title, String url) {
        // Every message gets the same subtitle. The id and url keys are added only when non-null,
        // so tests can send messages without them.
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title", title);
        data.put("subtitle", "Toque para ver");
        if (id != null) data.put("id", id);
        if (url != null) data.put("url", url);
        service.onMessageReceived(new RemoteMessage("sender", data));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Matching on EXTRA_TITLE means titles must differ within one test, because the first
        // notification with a repeated title would be returned.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
        }
        // Thrown when the service posted nothing with that title.
        throw new AssertionError("no notification for " + title);
    }

    private static void assertOpens(Notification notification, Class<? extends Activity> screen, String id, boolean isNew) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("Id"));
        // A missing isNew extra reads as false, so passing false accepts both an absent flag and
        // an explicit false.
        assertEquals(isNew, intent.getBooleanExtra("isNew", false));
    }
}
