/*
 * Turns each incoming push message into a notification: onMessageReceived reads the type, id, url,
 * title and subtitle from the message's data map and picks a builder by type. Type 2 opens the
 * main screen, type 5 opens the url, and every other type goes to buildNotification, which looks
 * up a calendar, info or news item by id in the local database and opens the matching screen. Each
 * builder makes a PendingIntent and passes it, together with the bitmap field, to
 * NotificationPanel. Only updateNotificationImage sets that field, and nothing clears it between
 * messages.
 */
package pt.aldalor.thesam.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.Map;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.ItemCalendar;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.bd.ItemNew;
import pt.aldalor.thesam.notifications.activities.CalendarNotification;
import pt.aldalor.thesam.notifications.activities.ContentNotification;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "NOTIFICATIONS";
    /**
     * Values of the type key; they arrive as strings, so the switches compare strings.
     */
    public static final String NOTIFICATION_AGENDA = "1";
    public static final String NOTIFICATION_INFORMATIVE = "2";
    public static final String NOTIFICATION_INFO = "3";
    public static final String NOTIFICATION_NEWS = "4";
    public static final String NOTIFICATION_URL = "5";
    /**
     * Shared singleton loader, initialized on each message if needed because NewsView destroys it
     * in onDestroy.
     */
    private ImageLoader imageLoader;
    private Bitmap bitmap;

    public FirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        imageLoader = ImageLoader.getInstance();
        if (imageLoader != null) {
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
            }
        }
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Map<String, String> notificationInfo;
        notificationInfo = remoteMessage.getData();
        Log.d(TAG, "Notification Data: " + notificationInfo);
        // Keys are the enum constant names, such as "type" and "id"; a missing key gives null, and
        // a message without a type produces no notification.
        String type = notificationInfo.containsKey(NotificationParser.type.toString()) ? notificationInfo.get(NotificationParser.type.toString()) : null;
        String id = notificationInfo.containsKey(NotificationParser.id.toString()) ? notificationInfo.get(NotificationParser.id.toString()) : null;
        String url = notificationInfo.containsKey(NotificationParser.url.toString()) ? notificationInfo.get(NotificationParser.url.toString()) : null;
        String title = notificationInfo.containsKey(NotificationParser.title.toString()) ? notificationInfo.get(NotificationParser.title.toString()) : null;
        String subtitle = notificationInfo.containsKey(NotificationParser.subtitle.toString()) ? notificationInfo.get(NotificationParser.subtitle.toString()) : null;

        Log.d(TAG, "Notification ID: " + id);
        if (type != null) {
            switch (type) {
                case NOTIFICATION_INFORMATIVE:
                    buildInformativeNotification(title, subtitle);
                    break;
                case NOTIFICATION_URL:
                    buildUrlNotification(title, subtitle, url);
                    break;
                // Every type other than 2 and 5, unknown ones included, is passed here.
                default:
                    buildNotification(title, id, subtitle, type);
                    break;
            }
        }
    }

    /**
     * Loads a stored thumbnail by name from the private files directory, scaled exactly to 200 by
     * 200, into the bitmap field; a null name or a missing file leaves the field as it was.
     */
    private void updateNotificationImage(String image) {
        if (image != null) {
            File file = new File(getFilesDir(), image);
            ImageSize size = new ImageSize(200, 200);
            if (file.exists()) {
                bitmap = imageLoader.loadImageSync("file://" + file.getPath(), size, new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build());
            }
        }
    }

    private void buildNotification(String title, String id_not, String subtitle, String type) {
        String body;
        Intent notificationIntent = null;
        // The millisecond clock cut to an int gives a request code that differs from call to call,
        // so PendingIntents made at different times do not match and overwrite each other's
        // extras.
        int requestID = (int) System.currentTimeMillis();
        // The subtitle is the body unless the stored item is found, in which case the item's title
        // is shown instead.
        body = subtitle;
        switch (type) {
            case NOTIFICATION_AGENDA:
                notificationIntent = new Intent(this, CalendarNotification.class);
                ItemCalendar calendarObject = App.getInstance().getDatabase().getCalendarItemById(id_not);
                if(calendarObject != null) {
                    body = calendarObject.getTitle();
                    calendarObject.getDescription();
                    updateNotificationImage(calendarObject.getThumbnail());
                }
                break;
            case NOTIFICATION_INFO:
                notificationIntent = new Intent(this, ContentNotification.class);
                ItemInfo infoObject = App.getInstance().getDatabase().getInfoById(id_not);
                if(infoObject != null) {
                    body = infoObject.getTitle();
                    infoObject.getDescription();
                    updateNotificationImage(infoObject.getThumbnail());
                }
                break;
            case NOTIFICATION_NEWS:
                notificationIntent = new Intent(this, ContentNotification.class);
                // News uses the same screen as info items and is told apart by the isNew extra.
                notificationIntent.putExtra("isNew", true);
                ItemNew newObject = App.getInstance().getDatabase().getNewsById(id_not);
                if(newObject != null) {
                    body = newObject.getTitle();
                    newObject.getDescription();
                    updateNotificationImage(newObject.getThumbnail());
                }
                break;
            default:
                break;
        }

        // Another type has no screen to open, so it shows nothing.
        if (notificationIntent == null) {
            return;
        }
        // The opened screen receives the item id under Id.
        notificationIntent.putExtra("Id", id_not);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, notificationIntent, 0);
        new NotificationPanel(this, title, body, "", bitmap, pendingIntent, getString(R.string.notifications));
    }

    private void buildInformativeNotification(String title, String subtitle) {
        int requestID = (int) System.currentTimeMillis();
        Intent infoMain = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, infoMain, 0);
        // The bitmap passed here is whatever an earlier message loaded, or null if none did.
        new NotificationPanel(this, title, subtitle, "", bitmap, pendingIntent, getString(R.string.notifications));
    }

    private void buildUrlNotification(String title, String subtitle, String url) {
        int requestID = (int) System.currentTimeMillis();
        Intent urlRedirect = new Intent(Intent.ACTION_VIEW);
        // A null url makes Uri.parse throw, so a type 5 message must carry a url.
        urlRedirect.setData(Uri.parse(url));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, urlRedirect, 0);
        new NotificationPanel(this, title, subtitle, "", bitmap, pendingIntent, getString(R.string.notifications));
    }

    /**
     * Constant names double as the data keys through toString, so renaming one changes the key
     * read from messages.
     */
    private enum NotificationParser {
        subtitle, url, type, title, id
    }
}
