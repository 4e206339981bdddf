/*
 * Robolectric tests of the agenda screens against the back-office server. In two of them,
 * DeviceCalendar is registered under the calendar authority, so the app's calendar reads and
 * writes land in its in-memory tables. Rows are placed in the back office with admin before or
 * after openMain, which decides whether they arrive through the first-run download or a later
 * agenda update. The day helper waits for the pager page whose first row has a given title. The
 * link helper writes a calendar event id straight into the local database to set up the link check
 * at start.
 */
package pt.aldalor.thesam.agenda;

import android.Manifest;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pt.aldalor.thesam.*;
import pt.aldalor.thesam.bd.*;
import pt.aldalor.thesam.calendar.*;
import pt.aldalor.thesam.zcustoms.Utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.aldalor.thesam.galleries.GalleriesTest.open;

/** The agenda: pages by day, device calendar events, item detail, programme days and the link check at start. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest extends TestSupport {

    private static final String[] CALENDAR = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};

    @Test
    public void agendaAddsAndRemovesADeviceEventAndShowsTheDetail() throws Exception {
        // Registers the provider under the calendar authority, so the app's CalendarContract calls
        // reach its tables.
        DeviceCalendar device = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        // Posted before openMain, so the first-run download already holds this row.
        admin("agenda", "{\"ROW_ID\": 5, \"DATA\": \"2030-08-04T22:00:00\", \"TITLE\": \"Fogo de artifício\", \"TEXT_DESCRIPTION\": \"\", \"TAG\": \"Cerimónia\","
                + " \"LOCAL\": \"\", \"DESCRIPTION_2\": \"\", \"LINK\": \"\", \"IMAGE\": \"\", \"IMAGE_THUMB\": \"\"}");
        MainActivity main = openMain();
        // Grants first, so checks made while handling the result pass, then delivers the result to
        // the screen on top as the system would after the user allowed both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALENDAR);
        top(main).onRequestPermissionsResult(Utils.CALENDAR_PERMISSIONS, CALENDAR,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        CalendarMain agenda = onTop(main, CalendarMain.class);
        // The agenda update is taken as finished once the refresh button has no animation.
        waitFor("the agenda update", () -> agenda.getView().findViewById(R.id.bt_refresh).getAnimation() == null);

        ListView opening = day(agenda, "Abertura oficial");
        View row = opening.getAdapter().getView(0, null, opening);
        ImageView icon = row.findViewById(R.id.addToGoogleCalendar);
        // Adding writes an event to the provider and keeps its id on the local row, which the next
        // three asserts check.
        icon.performClick();
        assertEquals(main.getString(R.string.added), ShadowToast.getTextOfLatestToast());
        assertEquals(1, device.count("Abertura oficial"));
        assertNotEquals(0, BDHelper.getHelper().getCalendarItemById("1").getCalendarEventId());
        opening.getAdapter().getView(1, row, opening); // the row reused for the fireworks, not in the calendar
        // The reused icon must show the plain calendar image again for the unlinked row.
        assertEquals(R.drawable.calendar, shadowOf(icon.getDrawable()).getCreatedFromResId());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CALENDAR); // taken back in the settings
        // Rebinding with the permission gone must keep the stored event id rather than clear it.
        opening.getAdapter().getView(0, row, opening);
        assertNotEquals(0, BDHelper.getHelper().getCalendarItemById("1").getCalendarEventId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALENDAR);
        // With the permission back, the same click on the linked row removes the event and sets
        // the id to 0.
        icon.performClick();
        assertEquals(main.getString(R.string.removed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, device.count("Abertura oficial"));
        assertEquals(0, BDHelper.getHelper().getCalendarItemById("1").getCalendarEventId());

        // The concert had no image; the back office now has one, which the detail fetches.
        admin("agenda", "{\"ROW_ID\": 2, \"IMAGE\": \"png:0288d1\"}");
        ListView concert = day(agenda, "Concerto no rio");
        concert.performItemClick(null, 0, 0);
        View detail = onTop(main, CalendarDetail.class).getView();
        // A click listener on the image is taken as the sign that the fetched file is shown.
        waitFor("the fetched image", () -> detail.findViewById(R.id.image).hasOnClickListeners());
        detail.findViewById(R.id.image).performClick();
        assertEquals("agenda2.jpg", shadowOf(main).getNextStartedActivity().getStringExtra("fileLink"));
    }

    @Test
    public void programmeDayShowsItsRowsOrNoContent() throws Exception {
        MainActivity main = openMain();
        // Added after the first-run download, so it can only arrive through an agenda update.
        admin("agenda", "{\"ROW_ID\": 4, \"DATA\": \"2030-04-07T10:00:00\", \"TITLE\": \"Sessão SPN\", \"TEXT_DESCRIPTION\": \"\", \"TAG\": \"SPN\","
                + " \"LOCAL\": \"Auditório\", \"DESCRIPTION_2\": \"\", \"LINK\": \"\", \"IMAGE\": \"\", \"IMAGE_THUMB\": \"\"}");
        open(main, new PreCalendar()).getView().findViewById(R.id.button_spn).performClick();
        onTop(main, CalendarDayList.class).getView().findViewById(R.id.button0).performClick();
        CalendarMain empty = onTop(main, CalendarMain.class);
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.no_content_available).getVisibility());
        waitFor("the agenda update", () -> empty.getView().findViewById(R.id.bt_refresh).getAnimation() == null);

        main.onBackPressed();
        onTop(main, CalendarDayList.class).getView().findViewById(R.id.button1).performClick();
        // A new CalendarMain, different from the empty one, must be on top with its view made.
        waitFor("the 07/04 programme", () -> top(main) instanceof CalendarMain && top(main) != empty && top(main).getView() != null);
        assertEquals(View.GONE, top(main).getView().findViewById(R.id.no_content_available).getVisibility());
        // day fails by timeout unless a page's first row is this session, so the call serves as
        // the assertion.
        day((CalendarMain) top(main), "Sessão SPN");
    }

    @Test
    public void startForgetsCalendarLinksWhoseEventIsGone() throws Exception {
        DeviceCalendar device = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "Abertura oficial");
        // Inserted before the start, so this event id exists when the link check runs.
        long kept = ContentUris.parseId(device.insert(CalendarContract.Events.CONTENT_URI, event));
        openMain();
        BDHelper db = BDHelper.getHelper();
        link(db.getCalendarItemById("1"), kept);
        // kept + 50 matches no row in the provider, so this link points at a gone event.
        link(db.getCalendarItemById("2"), kept + 50);

        openMain();
        waitFor("the gone event to be forgotten", () -> db.getCalendarItemById("2").getCalendarEventId() == 0);
        assertEquals(kept, db.getCalendarItemById("1").getCalendarEventId());
        link(db.getCalendarItemById("1"), 0);
    }

    private static void link(ItemCalendar item, long eventId) {
        item.setCalendarEventId(eventId);
        BDHelper.getHelper().createOrUpdateItemAgenda(item);
    }

    /** The list of the agenda page that shows this title (the pager keeps the current page and its neighbours). */
    private static ListView day(CalendarMain agenda, String title) throws Exception {
        ListView[] found = new ListView[1];
        waitFor("the page of " + title, () -> {
            // Only pages with a view and at least one row are looked at; if several match, the
            // last one found is returned.
            for (Fragment page : agenda.getChildFragmentManager().getFragments()) {
                if (page instanceof Calendar && page.getView() != null && ((Calendar) page).getListView().getCount() > 0
                        && title.equals(((ItemCalendar) ((Calendar) page).getListView().getItemAtPosition(0)).getTitle())) {
                    found[0] = ((Calendar) page).getListView();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Plays the device's calendar provider: one Google calendar, events by id and the instance search. */
    public static class DeviceCalendar extends ContentProvider {

        /**
         * In-memory database created in onCreate, so each provider a test sets up starts with no
         * events and the one calendar.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name, account_type, calendar_displayName,"
                    + " ownerAccount, isPrimary)");
            db.execSQL("INSERT INTO calendars VALUES (1, 'ana@gmail.com', 'com.google', 'Ana', 'ana@gmail.com', '1')");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id, title, description, dtstart, dtend,"
                    + " eventLocation, eventTimezone)");
            return true;
        }

        long count(String title) {
            return DatabaseUtils.queryNumEntries(db, "events", "title = ?", new String[]{title});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            // Instance searches return events overlapping the range. With begin 1000 and end 2000,
            // an event from 1500 to 2500 matches since 1500 < 2000 and 2500 > 1000, and the title
            // must contain the search text.
            if (path.get(0).equals("instances")) {
                // Without READ_CALENDAR, the search throws a SecurityException instead of
                // returning rows.
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("Permission Denial: reading the calendar requires " + Manifest.permission.READ_CALENDAR);
                }
                // instances/search/<begin>/<end>/<text>
                return db.rawQuery("SELECT _id, dtstart AS begin, dtend AS end, _id AS event_id FROM events"
                        + " WHERE dtstart < ? AND dtend > ? AND title LIKE ?", new String[]{path.get(3), path.get(2), "%" + path.get(4) + "%"});
            }
            // An id URI such as events/7 becomes the selection _id = 7, and the caller's arguments
            // are dropped since that selection has no placeholders.
            if (path.size() == 2) {
                selection = "_id = " + ContentUris.parseId(uri);
            }
            return db.query(path.get(0), projection, selection, path.size() == 2 ? null : args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts into the table named by the first path segment and answers with the new row
            // id appended to the URI.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update act only on events, by the id in the URI; the caller's selection
            // is ignored.
            return db.delete("events", "_id = " + ContentUris.parseId(uri), null);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("events", values, "_id = " + ContentUris.parseId(uri), null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
