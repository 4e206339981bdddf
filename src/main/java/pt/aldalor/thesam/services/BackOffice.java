/*
 * Keeps the app's local database and shared preferences in step with a remote event back end over
 * Volley, and sends user data, positions, feed posts and ad counters back to it. Most public
 * methods first call getToken, which hands a cached access token to its callback or fetches a new
 * one, and only inside that callback build and queue their request with the shared retry policy.
 * The incremental syncs read a last-sync date per kind of data from preferences, apply the
 * response's deletes and then its updates to the database, request the next page while a page
 * comes back full, and on the last page store the server's new date, in most cases only when
 * nothing failed. The private item mappers turn JSON rows into database items and write any Base64
 * image into the app's files directory through saveImageBytesOnSDCard. errorListener logs
 * failures, starts a new token fetch on 401 and reports the text error to the caller's listener.
 */
package pt.aldalor.thesam.services;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.ThemesName;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.FeedElement;
import pt.aldalor.thesam.bd.ItemBeacon;
import pt.aldalor.thesam.bd.ItemCalendar;
import pt.aldalor.thesam.bd.ItemCategory;
import pt.aldalor.thesam.bd.ItemCategoryTrialRel;
import pt.aldalor.thesam.bd.ItemCountry;
import pt.aldalor.thesam.bd.ItemFile360;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.bd.ItemNew;
import pt.aldalor.thesam.bd.ItemPoint;
import pt.aldalor.thesam.bd.ItemPublicity;
import pt.aldalor.thesam.bd.ItemRanking;
import pt.aldalor.thesam.bd.ItemRegisteredUser;
import pt.aldalor.thesam.bd.ItemSubcategory;
import pt.aldalor.thesam.bd.ItemTeam;
import pt.aldalor.thesam.bd.ItemTrial;
import pt.aldalor.thesam.beacons.BeaconsMonitoringService;
import pt.aldalor.thesam.socialNetworks.facebook.IFacebook;
import pt.aldalor.thesam.services.object_requests.ArrayRequest;
import pt.aldalor.thesam.services.object_requests.ObjectRequest;
import pt.aldalor.thesam.services.object_requests.StringRequest;
import pt.aldalor.thesam.services.object_requests.TokenRequest;

import timber.log.Timber;

/**
 * Besides its constants and shared date formatters it holds no static state; each instance keeps
 * its own context but works on the app-wide preferences, database helper and request queue, so
 * several instances read and write the same stores and sync dates.
 */
public class BackOffice {

    private static final String URL_FACEBOOK = "https://graph.facebook.com/";
    /**
     * Base for the news, feed, code and agenda endpoints; most other methods write out their full
     * address on one of several hosts instead, so changing this does not move them.
     */
    private static final String SERVICE_URL = "https://events-api.example/api/";

    /**
     * Page numbers start here; callers begin a paged sync at 0, and each full page makes the
     * method call itself with page + 1.
     */
    public static final int FIRST_PAGE = 0;
    /**
     * Both the page size asked for on follow-up pages and the test for whether a page was the last
     * one: with 20 or more updates the next page is requested, with fewer the sync stores the
     * server's date and calls its listener. Example: if 45 changed rows come back in pages of 20,
     * 20 and 5, only the third page stores the date and reaches the listener.
     */
    public static final int RECORDS = 20;
    public static final int POST_INFO_AVALIACAO_ID = 2739;
    /**
     * Not final, so each method reads its value at the moment it builds its url or body, and
     * getParamByEvent compares returned rows against it; a changed value affects only requests
     * built afterwards.
     */
    public static int EVENT_ID = 2108;
    /**
     * Sent with posted data under varying field names (CREATED_BY, emp_id, EMP_ID, empId,
     * employee_id) and in the image upload url.
     */
    private static final int EMPLOYEE_ID = 2239;
    private static final int POST_INFO_CATEGORY_ID = 1111;

    /**
     * Preference keys for the last sync date of each kind of data; a missing key reads as
     * OLDER_DATE, so the first sync of each kind asks for everything changed after that value.
     */
    private static final String PUB_DATA = "pubData";
    private static final String NEWS_DATA = "newsData";
    private static final String AGENDA_DATA = "agendaData";
    private static final String CLASSIFICATIONS = "classificationsData";
    private static final String CLASSIFICATION_TEAMS = "teamsData";
    private static final String CLASSIFICATION_TRIALS = "trialsData";
    private static final String CLASSIFICATION_REGISTERED_USERS = "registeredUsersData";
    /**
     * The countries sync writes its flag as the literal botaocountrisData, which equals botao plus
     * this key, so the spelling here and there has to stay in step.
     */
    private static final String CLASSIFICATION_COUNTRIES = "countrisData";
    private static final String CLASSIFICATION_CATEGORY = "categoriesData";
    private static final String POINTS_DATA = "pointsData";
    private static final String BEACON_DATA = "beaconData";
    /**
     * Fallback for every sync date read from preferences. It carries milliseconds and a Z suffix
     * that dateFormat lacks; getClassifications parses it anyway, because parse ignores trailing
     * text, and then formats it back without them.
     */
    public static final String OLDER_DATE = "2004-02-11T00:00:00.000Z";
    /**
     * Sent as PLATFORM with push codes, social sign-ups and publicity counters, and as the
     * platform filter when listing a user's codes.
     */
    private static final String PLATFORM = "android";

    /**
     * ADMIN copies this value once, when the class is initialised; changing FLAG afterwards leaves
     * ADMIN as it was, because ADMIN is a final string built at that moment.
     */
    private static boolean FLAG = false;
    /**
     * Evaluates to ?admin=false while FLAG starts false; getNewById and getEventInfoById append
     * it, while getAgendaById and getUsersById write the same query text out themselves.
     */
    static final String ADMIN = "?admin=" + FLAG;

    /**
     * Shared, public and mutable. getItemCalendar and postClicksAndPrintsOfPublicity set its zone
     * to UTC, and it then stays UTC for every later parse or format through this object, including
     * formatMyDate, getItemPublicity and the date shift in getClassifications; before either of
     * them runs it uses the device's zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    /**
     * HH:mm in the device zone; getItemCalendar keeps an agenda start time in it and formatMyHour
     * turns epoch milliseconds into it.
     */
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Calendar day in the device zone, the date half of a stored agenda row.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Form in which publicity begin and end dates are stored, in the device zone.
     */
    private static final SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Most requests in this class use this one policy: a 5000 ms socket timeout, up to 3 retries
     * and Volley's default backoff multiplier.
     */
    private int socketTimeout = 5000; // 5 seconds
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
            3,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    /**
     * Supplies the content resolver for calendar events, string resources for flag names and the
     * event location, the files directory for images and the activity manager for the service
     * check.
     */
    private Context context;
    /**
     * App-wide preferences: the cached token and its expiry, every sync date and loaded flag,
     * fetched parameters and the signed-in user's fields all live here.
     */
    private SharedPreferences preferences;
    /**
     * Database helper shared through BDHelper.getHelper(); the beacon sync builds its own from
     * context when this is null.
     */
    private BDHelper db;
    /**
     * Application object whose request queue receives each request built in this class.
     */
    private App staticInstance;

    /**
     * Only the context is taken from the caller; preferences, the database helper and the request
     * queue come from the application singletons, so App.getInstance() must already return the
     * application when an instance is built.
     */
    public BackOffice(Context context) {
        this.context = context;
        this.preferences = App.getInstance().getPreferences();
        this.db = BDHelper.getHelper();
        staticInstance = App.getInstance();

    }

    /**
     * Hands the cached token straight to the listener when one is stored and its expiry time in
     * MYTOKENDATE is still ahead of the clock; otherwise asks the service for a new one. Callers
     * receive the token as an Object, cast it to String and build their request inside this
     * callback, so nothing is sent before a token is known. With nothing stored the default expiry
     * of 0 is behind the clock, so the first call goes to the service.
     */
    public void getToken(final Response.Listener listener) {
        long date = preferences.getLong("MYTOKENDATE", 0);
        String token = preferences.getString("MYTOKEN", null);
        // Expiry is compared with the wall clock, so moving the device clock changes how long a
        // cached token keeps being handed out.
        if (System.currentTimeMillis() < date && token != null) {
            if (listener != null) {
                listener.onResponse(token);
            }
        } else {
            getTokenFromService(listener);
        }
    }

    /**
     * Posts to the token endpoint through TokenRequest, stores access_token with an expiry 30
     * minutes from now and passes the token on. A null listener just refreshes the cache, which is
     * how errorListener and postTestimonyEventInfo call it after a 401.
     */
    private void getTokenFromService(final Response.Listener listener) {
        String url = "https://events-api.example/token";
        TokenRequest tr = new TokenRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject tokenJasonObj = new JSONObject(response);
                    // The token comes only from access_token; a body without it throws here, is
                    // printed, and neither the cache nor the listener is touched.
                    String token = tokenJasonObj.getString("access_token");
                    long currentTime = System.currentTimeMillis();
                    // 1000 * 30 * 60 = 1,800,000 ms, so the cached token is reused for half an
                    // hour after it arrived; no lifetime is read from the response.
                    long hourExpire = currentTime + (1000 * 30 * 60);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("MYTOKEN", token);
                    editor.putLong("MYTOKENDATE", hourExpire);
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so a getToken issued right after this already sees the new token.
                    editor.apply();
                    if (listener != null) {
                        listener.onResponse(token);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, errorListener("getToken", listener));
        tr.setRetryPolicy(policy);
        // Add the request to the RequestQueue.
        staticInstance.addToRequestQueue(tr);
    }

    /**
     * News methods
     **/

    public void getUpdatesAndDeletesNewsByPage(final int page, int records, final Response.Listener listener) {

        // Every page of one run reads the same stored date, because only the last page writes a
        // new one; when missing it falls back to OLDER_DATE and so asks for all news.
        String date = preferences.getString(NEWS_DATA, OLDER_DATE);
        // The language preference, pt when unset, selects the text returned, but the sync date
        // under NEWS_DATA is shared by all languages, so switching language alone does not ask
        // again for rows already synced.
        final String url = SERVICE_URL + "News/GetUpdatesAndDeletes/" + EVENT_ID + "?date=" + date + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");
        // The request is built inside the token callback, which may run at once from the cache or
        // only after the token request returns.
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest newsUpdateByDate = new ObjectRequest(Request.Method.GET,
                        url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Marks a page whose rows could not all be parsed or stored, so
                                // the date and loaded flags are then not written and the next sync
                                // asks for the same range again. Unlike the other paged syncs,
                                // this one writes the database directly in the Volley response
                                // callback instead of in an AsyncTask.
                                boolean failed = false;
                                try {
                                    // Deletes are applied before updates, so a row that appears in
                                    // both lists ends up stored with its updated content.
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    JSONObject item;
                                    Log.e("noticias updates",response.toString(4));

                                    if (deletes.length() > 0) {
                                        for (int i = 0; i < deletes.length(); i++) {
                                            item = deletes.getJSONObject(i);
                                            db.deleteNewsRow(item.getString("DELETED_ROW_ID"));
                                        }
                                    }
                                    JSONArray updates = response.getJSONArray("updates");
                                    if (updates.length() > 0) {
                                        for (int i = 0; i < updates.length(); i++) {
                                            item = updates.getJSONObject(i);
                                            // The list mapper keeps only the thumbnail, falling
                                            // back to newsDefault.jpg, and leaves the large image
                                            // to getNewById.
                                            ItemNew newItem = getItemNewWithoutImage(item);
                                            db.createOrUpdateItemNew(newItem);
                                            // Replaces the processed row with null so its object,
                                            // Base64 image text included, can be freed; the array
                                            // keeps its length, so the page-size test below still
                                            // counts every row of the page.
                                            updates.put(i, null);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    failed = true;
                                }
                                // This second block runs even when storing failed, so a full page
                                // still leads on to the next one.
                                try {
                                    // Reads the same array again, its length unchanged by the
                                    // nulls put into it. Example: 20 updates request page + 1 with
                                    // the same listener; 7 updates make this the last page, which
                                    // stores the date and calls the listener once.
                                    if (response.getJSONArray("updates").length() >= RECORDS) {
                                        // Follow-up pages always ask for RECORDS rows, whatever
                                        // records value the first call passed.
                                        getUpdatesAndDeletesNewsByPage(page + 1, RECORDS, listener);
                                    } else {
                                        // getString returns the text "null" for a JSON null. That
                                        // value, like a page that failed to store, is skipped, so
                                        // the previous sync date and flags are kept.
                                        String newsNewDate = response.getString("date");
                                        if(!failed&&newsNewDate!=null&&!newsNewDate.equals("null")) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean("getNews", true);
                                            editor.putBoolean("botaoNews",false);
                                            editor.putString(NEWS_DATA, newsNewDate);
                                            editor.apply();
                                        }
                                        // Called with null on the last page whether or not storing
                                        // failed, so it marks the end of the run rather than its
                                        // success; a failed request reports error instead, through
                                        // errorListener.
                                        if(listener!=null)
                                            listener.onResponse(null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, errorListener("getUpdatesAndDeletesNewsByPage", listener),(String)token);
                newsUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(newsUpdateByDate);
            }
        });
    }


    /**
     * Reads one page of the event feed, positioned by the last row number the caller already has
     * rather than by a page number, for the date the caller passes. Nothing is stored locally: a
     * non-empty array goes to the listener as it is and an empty one as null, so the caller gets
     * null when no more rows came back.
     */
    public void getFeedByEvent(final int rowNum, int records, String date, final Response.Listener listener) {
        final String url = SERVICE_URL + "Feed/FeedByEvent/" + EVENT_ID + "?date=" + date + "&last=" + rowNum + "&records=" + records;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                Log.e("FEED", "URL " + url);
                ArrayRequest feedByEvent = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (response.length() > 0 ) {
                            if (listener != null)
                                listener.onResponse(response);
                        } else {
                            if (listener != null)
                                listener.onResponse(null);
                        }
                    }
                }, errorListener("getFeedByEvent", listener),(String)token);
                staticInstance.addToRequestQueue(feedByEvent);
            }
        });
    }


    /**
     * Lists the push registration codes the server holds for a user on this platform and posts
     * this device's registration_id when it is not among them, so one device is registered once
     * per user. The listener gets an empty string as soon as the list has been checked, without
     * waiting for postCode to finish.
     */
    public void getCodesByUser(int userId, final Response.Listener listener) {

        final String url = SERVICE_URL + "Code/GetCodesByUser/" + userId + "?platform=" + PLATFORM;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ArrayRequest listOfRegistrationIds = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Needs registration_id to be stored; getLoginUser checks that before
                        // calling. The comparison uses equals, so codes differing only in letter
                        // case count as different.
                        String registrationId = preferences.getString("registration_id", null);
                        boolean codeFound = false;
                        if (response != null) {
                            // Stops at the first matching CODE; a row whose CODE cannot be read is
                            // printed and skipped, and the search goes on.
                            for (int i = 0; i != response.length(); i++) {
                                try {
                                    if (registrationId.equals(response.getJSONObject(i).getString("CODE"))) {
                                        codeFound = true;
                                        break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!codeFound) {
                                // postCode stores the same id again and posts it; its outcome is
                                // only logged.
                                postCode(preferences.getString("registration_id", null));
                            }

                            // Reached only when an array arrived; a request error reports error
                            // through errorListener instead.
                            if (listener != null)
                                listener.onResponse("");

                        }
                    }

                }, errorListener("getCodesByUser", listener),(String)token);
                listOfRegistrationIds.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(listOfRegistrationIds);
            }

        });


    }

    /**
     * Registers a push registration id for this event and platform, adding USER_ID when a user is
     * signed in. The id is written to preferences before the body is sent, so getCodesByUser can
     * compare against it later even if this post fails; success and failure are only logged, as no
     * listener is involved.
     */
    public void postCode(final String registrationId) {
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                final JSONObject user = new JSONObject();
                preferences.edit().putString("registration_id", registrationId).apply();
                try {
                    int userId = preferences.getInt("MYUSERID", 0);
                    // 0 is the preferences default meaning no signed-in user, so an anonymous
                    // device is registered without USER_ID and the key is left out of the body.
                    if (userId != 0) {
                        user.put("USER_ID", userId);
                    }
                    user.put("EVENT_ID", EVENT_ID);
                    user.put("CODE", registrationId);
                    user.put("PLATFORM", PLATFORM);
                    user.put("CREATED_BY", EMPLOYEE_ID);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be built ends the call here, and nothing is sent.
                    return;
                }
                Timber.w("URL " + SERVICE_URL + "Code/PostCode json: " + user);

                ObjectRequest postCode = new ObjectRequest(Request.Method.POST,
                        SERVICE_URL + "Code/PostCode",
                        user,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Timber.w("URL " + SERVICE_URL + "Code/PostCode response: " + response);
                            }

                        }, errorListener("postCode", null),(String)token,true);
                postCode.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postCode);
            }
        });

    }

    /**
     * Agenda methods
     **/
    public void getUpdateAgendaByDate(final Response.Listener listener) {
        // The agenda is fetched in one request with no page or records parameters, so unlike the
        // other syncs there is no next-page step and the new date comes from this single response.
        String date = preferences.getString(AGENDA_DATA, OLDER_DATE);
        final String url = SERVICE_URL + "agenda/GetUpdatesAndDeletes/" + EVENT_ID + "?date=" + date + "&lang=" + preferences.getString("language", "pt");
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                Log.e("BO", "URL " + url);
                ObjectRequest agendaUpdateByDate = new ObjectRequest(Request.Method.GET,
                        url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Database writes and calendar provider calls run on an AsyncTask
                                // background thread; onPostExecute then stores the date and calls
                                // the listener on the main thread. AsyncTask.execute runs tasks
                                // one after another, so two overlapping agenda syncs do not write
                                // at the same time.
                                new AsyncTask<JSONObject, Void, Void>() {
                                    // The response is copied into this field in doInBackground so
                                    // onPostExecute can read the new date from it.
                                    JSONObject response = null;
                                    // Set when any step of doInBackground throws; onPostExecute
                                    // then keeps the old date so the same changes are fetched
                                    // again next time.
                                    boolean failed;
                                    @Override
                                    protected Void doInBackground(JSONObject... arg0) {
                                        try {
                                            // Collects the rows whose device calendar entries must
                                            // change, under the keys deletes and updates; a key is
                                            // present only when that array was non-empty, which
                                            // the containsKey checks further down rely on.
                                            TreeMap<String, ArrayList<ItemCalendar>> listOfEventsToChange = new TreeMap<>();
                                            response = arg0[0];
                                            JSONObject item;
                                            JSONArray deletes = response.getJSONArray("deletes");
                                            if (deletes.length() > 0) {
                                                ArrayList<ItemCalendar> listOfEventsToDelete = new ArrayList<>();
                                                for (int i = 0; i < deletes.length(); i++) {
                                                    item = deletes.getJSONObject(i);
                                                    // Looked up before the row is deleted, because the
                                                    // calendar event id that links it to the device
                                                    // calendar exists only in the stored row; rows not
                                                    // stored locally are left out of the calendar step
                                                    // but still passed to the delete.
                                                    ItemCalendar toDelete = db.getCalendarItemById(item.getString("DELETED_ROW_ID"));
                                                    if (toDelete != null)
                                                        listOfEventsToDelete.add(toDelete);
                                                    db.deleteAgendaRow(item.getString("DELETED_ROW_ID"));
                                                }
                                                listOfEventsToChange.put("deletes", listOfEventsToDelete);
                                            }
                                            JSONArray updates = response.getJSONArray("updates");
                                            if (updates.length() > 0) {
                                                ArrayList<ItemCalendar> listOfEventsToUpdate = new ArrayList<>();
                                                for (int i = 0; i < updates.length(); i++) {
                                                    item = updates.getJSONObject(i);
                                                    ItemCalendar newItem = getItemCalendar(item);
                                                    // getItemCalendar sets no calendar event id, so the
                                                    // id of the stored copy is carried over before
                                                    // writing. Only rows already exported to the device
                                                    // calendar, with an id other than 0, are queued for
                                                    // a calendar update; the others are just stored.
                                                    ItemCalendar agenda = db.getCalendarItemById(newItem.getId());
                                                    if (agenda != null && agenda.getCalendarEventId() != 0) {
                                                        newItem.setCalendarEventId(agenda.getCalendarEventId());
                                                        listOfEventsToUpdate.add(newItem);
                                                    }
                                                    // Written for every update, exported or not, so the
                                                    // database matches the server before the calendar is
                                                    // touched.
                                                    db.createOrUpdateItemAgenda(newItem);
                                                    updates.put(i, null);
                                                }
                                                listOfEventsToChange.put("updates", listOfEventsToUpdate);
                                            }

                                            // The calendar is changed only after every database
                                            // write of this response has run; an exception earlier
                                            // skips the calendar steps as well.
                                            if (listOfEventsToChange.containsKey("deletes")) {
                                                ArrayList<ItemCalendar> deletesCal = listOfEventsToChange.get("deletes");
                                                for (int i = 0; i != deletesCal.size(); i++) {
                                                    // A calendar event id of 0 means the row was never
                                                    // added to the device calendar, so there is no entry
                                                    // to remove.
                                                    if (deletesCal.get(i).getCalendarEventId() != 0) {
                                                        ContentResolver cr = context.getContentResolver();
                                                        // The event's content URI is built from its id, and
                                                        // deleting that URI through the content resolver
                                                        // removes the entry from the device calendar.
                                                        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, deletesCal.get(i).getCalendarEventId());
                                                        cr.delete(deleteUri, null, null);
                                                    }
                                                }
                                            }
                                            if (listOfEventsToChange.containsKey("updates")) {
                                                ArrayList<ItemCalendar> updatesCal = listOfEventsToChange.get("updates");
                                                for (int i = 0; i != updatesCal.size(); i++) {
                                                    ItemCalendar calendarItem = updatesCal.get(i);
                                                    // Only title, description, calendar, location and
                                                    // time zone are written, so the start and end times
                                                    // of an exported calendar entry are not changed by
                                                    // this sync.
                                                    ContentResolver cr = context.getContentResolver();
                                                    ContentValues values = new ContentValues();
                                                    values.put(CalendarContract.Events.TITLE, calendarItem.getTitle());
                                                    values.put(CalendarContract.Events.DESCRIPTION, calendarItem.getDescription());
                                                    values.put(CalendarContract.Events.CALENDAR_ID, 1);
                                                    // The location shown in the calendar is a fixed app
                                                    // string, not the row's LOCAL field.
                                                    values.put(CalendarContract.Events.EVENT_LOCATION, context.getString(R.string.Location));
                                                    // The event is tagged with the device's current
                                                    // zone.
                                                    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                                                    Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarItem.getCalendarEventId());
                                                    // Calendar provider writes need the calendar
                                                    // permission; without it the platform throws
                                                    // SecurityException, which the catch below records
                                                    // as a failure, keeping the old date.
                                                    cr.update(updateUri, values, null, null);
                                                    // Written to the database a second time so the
                                                    // stored row also carries the calendar check flag
                                                    // set here.
                                                    calendarItem.setCalendarCheck("true");
                                                    db.createOrUpdateItemAgenda(calendarItem);
                                                }
                                            }
                                        // length() of a JSONObject counts its keys, not rows, so
                                        // any non-empty response sets getAgenda, even one with no
                                        // changes. This sits inside the try, so an earlier
                                        // exception leaves the flag unset.
                                        if(response.length()>0) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean("getAgenda", true);
                                            editor.apply();
                                        }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            failed = true;
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        try {
                                            // The new date is read even after a failure, but
                                            // stored only when nothing failed and the value is not
                                            // JSON null, which getString returns as the text null.
                                            String agendaNewDate = response.getString("date");
                                            if (!failed && agendaNewDate != null && !agendaNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(AGENDA_DATA, agendaNewDate);
                                                editor.apply();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Called with null once the task ends, failed or not;
                                        // request errors reach the listener as error through
                                        // errorListener.
                                        if (listener != null)
                                            listener.onResponse(null);
                                    }
                                }.execute(response);
                            }
                        }, errorListener("getUpdateAgendaByDate", listener),(String)token);
                agendaUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(agendaUpdateByDate);
            }
        });
    }


    /**
     * Fetches one agenda row by id and stores it, carrying over the calendar event id and the
     * thumbnail of the copy already in the database. The query text admin=false is written out
     * here rather than taken from ADMIN, which at present yields the same text.
     */
    public void getAgendaById(String id, final Response.Listener listener) {
        final String url = SERVICE_URL + "Agenda/GetAgendaById/" + id + "?admin=" + false;
        Log.e("Backoffice", "URL: " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest getAgendaById = new ObjectRequest(Request.Method.GET,
                        url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null) {
                                    new AsyncTask<JSONObject, Void, Void>() {

                                        @Override
                                        protected Void doInBackground(JSONObject... arg0) {
                                            JSONObject response = arg0[0];
                                            try {
                                                ItemCalendar newItem = getItemCalendar(response);
                                                ItemCalendar agenda = db.getCalendarItemById(newItem.getId());
                                                if (agenda != null) {
                                                    // A stored calendar event id of 0 is not copied, so
                                                    // the new row keeps the value getItemCalendar
                                                    // leaves.
                                                    if (agenda.getCalendarEventId() != 0) {
                                                        newItem.setCalendarEventId(agenda.getCalendarEventId());
                                                    }
                                                    // The stored thumbnail replaces whatever
                                                    // getItemCalendar decoded from this response, so a
                                                    // single-row fetch does not change the thumbnail the
                                                    // list shows.
                                                    newItem.setThumbnail(agenda.getThumbnail());
                                                }
                                                db.createOrUpdateItemAgenda(newItem);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            // Called with null after the task, also when parsing
                                            // failed; only a request error reports error.
                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    }.execute(response);
                                }
                            }
                        }, errorListener("getAgendaById", listener),(String)token);
                getAgendaById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getAgendaById);
            }
        });
    }

    /**
     * Fetches one news item in full, including the large image the list sync leaves out, and
     * stores it over the list copy. The listener is called with null once storing has run, whether
     * or not it succeeded.
     */
    public void getNewById(String id, final Response.Listener listener) {
        final String url = SERVICE_URL + "News/GetNewsById/" + id + ADMIN;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest aNew = new ObjectRequest(Request.Method.GET,
                        url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                new AsyncTask<JSONObject, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(JSONObject... arg0) {
                                        JSONObject response = arg0[0];
                                        try {
                                            // getItemNew writes both images, or newsDefault.jpg
                                            // for each one missing, replacing the thumbnail link
                                            // the list sync stored.
                                            ItemNew item = getItemNew(response);
                                            db.createOrUpdateItemNew(item);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        if (listener != null) {
                                            listener.onResponse(null);
                                        }
                                    }
                                }.execute(response);
                            }
                        }, errorListener("getNewById", listener),(String)token);
                aNew.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(aNew);
            }
        });
    }


    /**
     * Syncs the info rows of one theme. The theme name is mapped to its back-office name through
     * ThemesName, and that name is at once the preference key of the sync date, the category
     * parameter and, with get and botao prefixes, the names of the loaded and button flags.
     * imageOnly goes into the thumbnailsOnly parameter as given.
     */
    public void getUpdatesAndDeletesInfo(final String imageOnly, String themeUnparsed, int page, int records, final Response.Listener listener){
        ThemesName themesName = new ThemesName(context);
        // Callers pass the app's theme name and everything below uses the mapped name, so two app
        // themes that map to one back-office name share one sync date.
        final String theme = themesName.getBOName(themeUnparsed);
        // The gallery sync of the theme uses the same key, so whichever of the two stores a date
        // moves it for both.
        String date = preferences.getString(theme, OLDER_DATE);

        final String url = "https://backoffice.example/api/EventInfo/GetUpdatesAndDeletes/" + EVENT_ID
                + "?date=" + date + "&category=" + theme + "&thumbnailsOnly=" + imageOnly + "&page=" + page + "&records=" + records
                + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {


                Timber.e("URL " + url);
                ObjectRequest infoUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        // The page is stored in an AsyncTask while the next page is requested from
                        // this callback straight away. AsyncTask.execute runs tasks one after
                        // another, so pages are still written in the order they arrive.
                        new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response = null;
                            boolean failed;

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                // Kept in a field so onPostExecute reads the same response for the
                                // page-size test and the new date.
                                response = params[0];

                                try{
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if(deletes.length() > 0){
                                        for(int i=0; i<deletes.length(); i++){
                                            JSONObject item = deletes.getJSONObject(i);
                                            db.deleteInfoRow(item.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");
                                    if(updates.length() > 0){
                                        for(int i=0; i<updates.length(); i++){
                                            JSONObject item = updates.getJSONObject(i);

                                            // getItemInfo decodes and writes the row's images
                                            // before the row is stored; a missing required field
                                            // throws and marks the page as failed.
                                            ItemInfo newItem = getItemInfo(item);
                                            //insert or update a new item
                                            db.createOrUpdateItemInfo(newItem);

                                            // Releases the processed row while keeping the array's
                                            // length for the page-size test in onPostExecute.
                                            updates.put(i, null);
                                        }
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                    failed = true;
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                try {
                                    // Only a page with fewer than RECORDS updates stores the date
                                    // and calls the listener, so the listener fires once per run,
                                    // after the last page's task; a full page leaves both to the
                                    // next call.
                                    if(response.getJSONArray("updates").length() < RECORDS){
                                        String themeInfoNewDate = response.getString("date");
                                        if (!failed && themeInfoNewDate != null && !themeInfoNewDate.equals("null")) {
                                            // Flag names are built from the mapped theme name, for
                                            // example getX and botaoX for a theme whose
                                            // back-office name is X.
                                            String infoFlag = "get" + theme;

                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(infoFlag, true);
                                            editor.putString(theme,themeInfoNewDate );
                                            editor.putBoolean("botao"+theme, false);
                                            editor.apply();
                                        }

                                        if(listener != null)
                                            listener.onResponse(null);
                                    }
                                }catch(JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        }.execute(response);

                        // Checked on the main thread right after the task is started, so the next
                        // page is requested while this one is still being written. The next call
                        // reads the date again, which is still the old one because only the last
                        // page stores a new date.
                        try {
                            if(response.getJSONArray("updates").length() >= RECORDS){
                                // maior que vinte são mais resultados
                                getUpdatesAndDeletesInfo(imageOnly, themeUnparsed, (page + 1), RECORDS, listener);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                },  errorListener("getUpdatesAndDeletesInfo", listener), (String) token);

                infoUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(infoUpdateByDate);

            }

        });
    }

    /**
     * Syncs a theme's gallery rows in the same way as getUpdatesAndDeletesInfo but without
     * thumbnailsOnly. It reads and writes the same date key and flags as the info sync of that
     * theme, so finishing either one moves the date the other will use next.
     */
    public void getUpdatesAndDeletesGallery(String themeUnparsed, int page, int records, final Response.Listener listener){

        ThemesName themesName = new ThemesName(context);
        final String theme = themesName.getBOName(themeUnparsed);
        String date = preferences.getString(theme, OLDER_DATE);

        final String url = "https://backoffice.example/api/EventInfo/GetUpdatesAndDeletesGallery/" + EVENT_ID
                + "?date=" + date + "&category=" + theme + "&page=" + page + "&records=" + records
                + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                Timber.e("URL " + url);
                ObjectRequest infoUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response = null;
                            boolean failed;

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                response = params[0];

                                try{
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if(deletes.length() > 0){
                                        for(int i=0; i<deletes.length(); i++){
                                            JSONObject item = deletes.getJSONObject(i);
                                            db.deleteInfoRow(item.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");
                                    if(updates.length() > 0){
                                        for(int i=0; i<updates.length(); i++){
                                            JSONObject item = updates.getJSONObject(i);
                                            Log.e("BO", item.toString(4));

                                            ItemInfo newItem = getItemInfo(item);
                                            //insert or update a new item
                                            db.createOrUpdateItemInfo(newItem);

                                            updates.put(i, null);
                                        }
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                    failed = true;
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                try {
                                    if(response.getJSONArray("updates").length() < RECORDS){
                                        String themeInfoNewDate = response.getString("date");
                                        if (!failed && themeInfoNewDate != null && !themeInfoNewDate.equals("null")) {
                                            String infoFlag = "get" + theme;

                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(infoFlag, true);
                                            editor.putString(theme,themeInfoNewDate );
                                            editor.putBoolean("botao"+theme, false);
                                            editor.apply();
                                        }

                                        if(listener != null)
                                            listener.onResponse(null);
                                    }
                                }catch(JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        }.execute(response);

                        try {
                            // A full page requests the next gallery page with the same theme and
                            // listener; request errors are logged under the name
                            // getUpdatesAndDeletesInfoGallery.
                            if(response.getJSONArray("updates").length() >= RECORDS){
                                // maior que vinte são mais resultados
                                getUpdatesAndDeletesGallery(themeUnparsed, (page + 1), RECORDS, listener);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                },  errorListener("getUpdatesAndDeletesInfoGallery", listener), (String) token);

                infoUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(infoUpdateByDate);

            }

        });
    }

    /**
     * Fetches one info row by id and stores it, images included, through getItemInfo. The listener
     * gets null once the background task ends, also when parsing failed; only a request error
     * reports error.
     */
    public void getEventInfoById(String id, final Response.Listener listener){
        // Like getNewById, this request appends the ADMIN query string. The id is inserted into
        // the path as given.
        final String url = "https://backoffice.example/api/EventInfo/GetEventInfoById/" + id + ADMIN;

        Timber.e("getEventInfoById " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                try {
                                    JSONObject response = params[0];
                                    // getItemInfo requires all its keys, so a single-row response
                                    // must carry the same fields as a row from the sync.
                                    ItemInfo newItem = getItemInfo(response);
                                    db.createOrUpdateItemInfo(newItem);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                if (listener != null)
                                    listener.onResponse(null);
                            }
                        }.execute(response);
                    }
                }, errorListener("getEventInfoById", listener), (String) token);

                eventTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(eventTheme);

            }
        });
    }

    /**
     * Pages through the files of a theme. Unlike the info sync, the theme id is used as given,
     * with no ThemesName mapping, as the date key, the theme parameter and in the get and botao
     * flag names.
     */
    public void getFilesByTheme(final String themeID, int page, int records, final Response.Listener listener){
        String date = preferences.getString(themeID, OLDER_DATE);

        final String url = "https://backoffice.example/api/File/GetFileByTheme/"+ EVENT_ID
                + "?date=" + date + "&theme=" + themeID + "&page=" + page + "&records=" + records
                + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                Timber.e("URL " + url);
                ObjectRequest getFilesByTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response ;
                            boolean failed;

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                response = params[0];

                                try{
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if(deletes.length() > 0){
                                        for(int i=0; i<deletes.length(); i++){
                                            JSONObject item = deletes.getJSONObject(i);
                                            db.deleteFileRow(item.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");
                                    if(updates.length() > 0){
                                        Timber.e("URL " + "updates" + updates);
                                        for(int i=0; i<updates.length(); i++){
                                            JSONObject item = updates.getJSONObject(i);

                                            // getItemFile360 writes the row's IMAGE as
                                            // file360Thumb plus id; getFileById later writes the
                                            // FILE field as file360 plus id.
                                            ItemFile360 newItem = getItemFile360(item);
                                            //insert or update a new item
                                            db.createOrUpdateItemFile(newItem);

                                            updates.put(i, null);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    failed = true;
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                try {
                                    // Same end-of-run test as the other syncs: fewer than RECORDS
                                    // updates stores the date and calls the listener.
                                    if (response.getJSONArray("updates").length() < RECORDS) {
                                        String fileNewDate = response.getString("date");
                                        if (!failed && fileNewDate != null && !fileNewDate.equals("null")) {
                                            String infoFlag = "get" + themeID;

                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(infoFlag, true);
                                            editor.putString(themeID, fileNewDate);
                                            editor.putBoolean("botao" + themeID, false);
                                            editor.apply();
                                        }

                                        if (listener != null)
                                            listener.onResponse(null);
                                    }
                                }catch(JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        }.execute(response);

                        try {
                            if(response.getJSONArray("updates").length() >= RECORDS){
                                // maior que vinte são mais resultados
                                getFilesByTheme(themeID, (page + 1), RECORDS, listener);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                },  errorListener("getFilesByTheme", listener), (String) token);

                getFilesByTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getFilesByTheme);

            }

        });
    }

    /**
     * Adds the FILE image to a file row already stored locally; a response for a row not in the
     * database is ignored, and the listener is still called with null. An absent, empty or null
     * FILE leaves the image link as it was, but the row is written back all the same.
     */
    public void getFileById(String id, final Response.Listener listener){
        final String url = "https://backoffice.example/api/File/GetFileById/" + id;
        Timber.e("URL " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                ObjectRequest getFileById = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                try {
                                    JSONObject response = params[0];
                                    String id = response.getString("ROW_ID");
                                    ItemFile360 item = db.getFileById(id);
                                    if(item != null) {
                                        String file = response.has("FILE")?response.getString("FILE"):"";
                                        if (file.equals("") == false && file.equals("null") == false) {

                                            byte[] bte = Base64.decode(file, Base64.DEFAULT);
                                            // Named by row id, so fetching the same file again
                                            // overwrites its image in place.
                                            String imgLink = "file360" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);
                                            item.setImageFile360(imgLink);
                                        }
                                        db.createOrUpdateItemFile(item);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                if (listener != null)
                                    listener.onResponse(null);
                            }
                        }.execute(response);
                    }
                }, errorListener("getFileById", listener), (String) token);

                getFileById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getFileById);

            }
        });

    }

	/**
	 * Copies the event's parameter rows into preferences, each known PARAM_ID to its own key; ids
	 * not listed are skipped. All values go through one editor that is applied after the loop, so
	 * a row that cannot be read throws before apply and none of the batch is saved. The listener
	 * is then called with null whether the response was null, saved or dropped.
	 */
	public void getParamByEvent(final Response.Listener listener) {
		final String url = "https://backoffice.example/api/Param/GetParamsByEvent/" + EVENT_ID;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                ArrayRequest getParamByEvent = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        if (response != null) {
                            try {
                                int paramId;
                                SharedPreferences.Editor editor = preferences.edit();
                                // Rows are read in order; a repeated PARAM_ID overwrites the
                                // earlier value in the editor, so the last one wins.
                                for (int i = 0; i != response.length(); i++) {
                                    JSONObject obj = response.getJSONObject(i);
                                    paramId = obj.getInt("PARAM_ID");
                                    // Id 6 is the one row whose value comes from DATA_FIM instead
                                    // of VALOR_PARAM.
                                    if (paramId == 6)
                                        editor.putString("DATA_FIM", obj.getString("DATA_FIM"));
                                    else if (paramId == 7)
                                        editor.putString("TIME_GPS", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 8) {
                                        // Id 8 is kept only when the row's EVENT_ID equals the
                                        // current EVENT_ID, so a row of another event leaves
                                        // MAIL_CONTACTO untouched; a row without EVENT_ID throws
                                        // here and drops the batch.
                                        if (obj.getInt("EVENT_ID") == EVENT_ID)
                                            editor.putString("MAIL_CONTACTO", obj.getString("VALOR_PARAM"));
                                    } else if (paramId == 9)
                                        editor.putString("FACEBOOK", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 10)
                                        editor.putString("PLAYSTORE", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 11)
                                        editor.putString("APPLESTORE", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 12)
                                        editor.putString("NUMERO_CONTACTO", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 13)
                                        editor.putString("TWITTER", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 1066)
                                        editor.putString("INSTAGRAM", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 15)
                                        editor.putString("YOUTUBE", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 16)
                                        editor.putString("LINKEDIN", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 20)
                                        editor.putString("POLL_LINK", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 21)
                                        editor.putString("GOOGLE+", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 22)
                                        editor.putString("PASSFORUM", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 23)
                                        editor.putString("SUGESTAOMAIL", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 24)
                                        editor.putString("SATISFACAOMAIL", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 25)
                                        editor.putString("QUIZ_LINK", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 31)
                                        editor.putString("BUS_PACKAGE_NAME", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 32)
                                        editor.putString("BUS_WEB_SITE", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 33)
                                        editor.putString("RAILWAY_WEB_SITE", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 34)
                                        editor.putString("Jogos", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 28)
                                        editor.putString("Stream_Link", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 29)
                                        editor.putString("TwitterName", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 38)
                                        editor.putString("TwitterHashtag", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 1044)
                                        editor.putString("IS_FRIENDS_TRACE", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 1045)
                                        editor.putString("YOUTUBE_CHANNEL", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 1046)
                                        editor.putString("YOUTUBE_PLAYLIST", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 1049)
                                        editor.putString("RESULTS_LINK", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 1053)
                                        editor.putString("AndroidVersionCode", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 1064)
                                        editor.putString("Hashtags", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 1065)
                                        editor.putString("Tickets", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 1052)
                                        editor.putString("COORDS_COMO_CHEGAR", obj.getString("VALOR_PARAM"));
                                }
                                // One apply for the whole batch, so readers see either none or all
                                // of this response's values.
                                editor.apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("getParamByEvent", listener), (String) token);

                getParamByEvent.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getParamByEvent);


            }
        });
    }

    /**
     * Fetches one parameter of the current event, stores the first row's VALOR_PARAM under the
     * caller's preference key and hands the same value to the listener. An empty array stores
     * nothing and gives the listener an empty string; a request error gives error.
     */
    public void getParamById(int paramId, final String preferencesName, final Response.Listener listener){
	    final String url = "https://backoffice.example/api/Param/GetParamByID/" + EVENT_ID + "?paramID=" + paramId;
	    Timber.e("URL " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                ArrayRequest getParamById = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            if(response.length() > 0){
                                // Only the first row counts; any further rows are ignored.
                                JSONObject first = response.getJSONObject(0);

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(preferencesName, first.getString("VALOR_PARAM"));
                                editor.apply();

                                if(listener != null)
                                    listener.onResponse(first.getString("VALOR_PARAM"));
                            }else if(listener != null)
                                listener.onResponse("");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, errorListener("getParamById", listener), (String) token);

                getParamById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getParamById);

            }

        });

    }

	

    /**
     * Same lookup for an explicit event id on a different host. It differs from the overload above
     * in that an empty array stores nothing and calls no listener.
     */
    public void getParamById(final int paramId, final String preferencesName, final Response.Listener listener, String eventId) {
        final String url = "https://backend.example/api/Param/GetParamByID/" + eventId + "?paramID=" + paramId;
        Timber.e("URL " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ArrayRequest getParamById = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            if (response.length() > 0) {
                                JSONObject jsonObject = response.getJSONObject(0);
                                preferences.edit().putString(preferencesName, jsonObject.getString("VALOR_PARAM")).apply();
                                if (listener != null) {
                                    listener.onResponse(jsonObject.getString("VALOR_PARAM"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getParamById", listener), (String) token);

                getParamById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getParamById);
            }
        });
    }

    /**
     * Pages through point changes. The response is taken as a string and parsed here, and rows are
     * written in the Volley response callback rather than in an AsyncTask. The caller's records
     * value serves both in the url and in the page-full test, and is passed on to later pages.
     */
    public void getUpdatesAndDeletesPointsByEvent(final int page, final int records, final Response.Listener listener) {

        String date = preferences.getString(POINTS_DATA, OLDER_DATE);
        final String url = "https://backend.example/api/Point/GetUpdatesAndDeletes/" + EVENT_ID + "?date=" + date + "&page=" + page + "&records=" + records;
        Timber.e("URL " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                StringRequest points = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        try {
                            // Parsed here because StringRequest hands over raw text; text that is
                            // not a JSON object throws and skips straight to the listener call
                            // below.
                            JSONObject response = new JSONObject(res);

                            // Deletes
                            JSONArray deletes = response.getJSONArray("deletes");
                            if (deletes.length() > 0) {
                                for (int i = 0; i < deletes.length(); i++) {
                                    JSONObject jitem = deletes.getJSONObject(i);
                                    // Delete Point
                                    db.deletePointRow(jitem.getString("DELETED_ROW_ID"));
                                }
                            }

                            // Updates
                            JSONArray updates = response.getJSONArray("updates");
                            if (updates.length() > 0) {
                                for (int i = 0; i < updates.length(); i++) {
                                    JSONObject jitem = updates.getJSONObject(i);
                                    // getItemPoint may write up to three image files and raises
                                    // the COUNT_INFO counter for each IMAGE_THUMB it decodes.
                                    ItemPoint item = getItemPoint(jitem);

                                    db.createOrUpdateItemPoint(item);

                                    updates.put(i, null);
                                }
                            }

                            // A full page requests the next one and returns before the listener
                            // call, so the listener fires once, after the last page or after a
                            // parse error. Example: with records 20, 20 updates ask for page + 1,
                            // while 12 updates store the date and call the listener.
                            if (updates.length() >= records) {
                                getUpdatesAndDeletesPointsByEvent(page + 1, records, listener);
                                return;
                            } else {
                                String pointsInfoNewDate = response.getString("date");
                                // There is no failure flag here: a read error throws past this
                                // point, so the date advances only when the whole last page was
                                // read and stored.
                                if (pointsInfoNewDate != null && !pointsInfoNewDate.equals("null")) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(POINTS_DATA, pointsInfoNewDate);
                                    editor.apply();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("getUpdatesAndDeletesPointsByEvent", listener), (String) token);

                points.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(points);
            }
        });
    }

    /**
     * Fetches one point with its images sized by width and height and stores it through
     * getItemPoint; the listener gets null after the task, also if parsing failed.
     */
    public void getPointById(String pointId, int width, int height, final Response.Listener listener) {
        final String url = "https://backend.example/api/Point/GetPointById/" + pointId + "?width=" + width + "&height=" + height;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest pointOfInterest = new ObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null) {
                                    new AsyncTask<JSONObject, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(JSONObject... params) {
                                            JSONObject response = params[0];

                                            try {
                                                ItemPoint item = getItemPoint(response);
                                                db.createOrUpdateItemPoint(item);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    }.execute(response);
                                }
                            }

                        }, errorListener("getPointById", listener), (String) token);

                pointOfInterest.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(pointOfInterest);
            }
        });
    }

    /**
     * Syncs a theme's subcategories and then the theme's items. The date key is the theme's
     * back-office name plus SUBCATS, separate from the item sync's key. After the last subcategory
     * page it starts the gallery sync when imageOnly is null and the info sync otherwise, both
     * from page 0 and with this listener, so the listener is called by that second sync and not
     * here.
     */
    public void getUpdatesAndDeletesSubcategory(final String imageOnly, final String themeUnparsed, final int page, final int records, final Response.Listener listener) {
        ThemesName tn = new ThemesName(context);
        // Example: a back-office name X gives the key XSUBCATS, which is also sent as the category
        // parameter.
        final String theme = tn.getBOName(themeUnparsed) + "SUBCATS";

        String date = preferences.getString(theme, OLDER_DATE);
        final String url = "https://backend.example/api/EventInfo/GetUpdatesAndDeletesSubcategory/" + EVENT_ID + "?date=" + date + "&category=" + theme + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                Log.e("BO", "URL " + url);
                ObjectRequest subcategories = new ObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                new AsyncTask<JSONObject, Void, Void>() {
                                    JSONObject response = null;
                                    boolean failed;

                                    @Override
                                    protected Void doInBackground(JSONObject... params) {
                                        response = params[0];
                                        try {
                                            Log.e("BO", "Response BO " + response.toString(4));
                                            // Deletes
                                            JSONArray deletes = response.getJSONArray("deletes");
                                            if (deletes.length() > 0) {
                                                for (int i = 0; i < deletes.length(); i++) {
                                                    JSONObject jitem = deletes.getJSONObject(i);
                                                    db.deleteSubcategoryRow(jitem.getString("DELETED_ROW_ID"));
                                                }
                                            }

                                            // Updates
                                            JSONArray updates = response.getJSONArray("updates");
                                            if (updates.length() > 0) {
                                                for (int i = 0; i < updates.length(); i++) {
                                                    JSONObject jitem = updates.getJSONObject(i);
                                                    // Each update wraps its subcategory row in a subcat
                                                    // object; the mapper reads no event id, so the
                                                    // current EVENT_ID is set as text.
                                                    ItemSubcategory item = getItemSubcategory(jitem.getJSONObject("subcat"));
                                                    item.setEvent_id(EVENT_ID + "");
                                                    db.createOrUpdateItemSubcategory(item);

                                                    updates.put(i, null);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            failed = true;
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        try {
                                            // The second sync starts even when this one failed, so
                                            // the theme's items are fetched in any case; only the
                                            // subcategory date is held back.
                                            if (response.getJSONArray("updates").length() < RECORDS) {
                                                String themeInfoNewDate = response.getString("date");
                                                if (!failed && themeInfoNewDate != null && !themeInfoNewDate.equals("null")) {
                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    editor.putString(theme, themeInfoNewDate);
                                                    editor.apply();
                                                }
                                                // imageOnly null selects the gallery endpoint; any
                                                // other value, true or false, goes to the info
                                                // endpoint as thumbnailsOnly.
                                                if (imageOnly == null)
                                                    getUpdatesAndDeletesGallery(themeUnparsed, 0, RECORDS, listener);
                                                else
                                                    getUpdatesAndDeletesInfo(imageOnly, themeUnparsed, 0, RECORDS, listener);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.execute(response);
                                try {
                                    // A full page requests the next subcategory page; the item
                                    // sync waits for a page with fewer than RECORDS updates.
                                    if (response.getJSONArray("updates").length() >= RECORDS) {
                                        getUpdatesAndDeletesSubcategory(imageOnly, themeUnparsed, page + 1, RECORDS, listener);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }, errorListener("getUpdatesAndDeletesSubcategory", listener), (String) token);

                subcategories.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(subcategories);
            }
        });
    }

    /**
     * Posts a user's answer to a question, sending subCategoryID as question_id and resumo as
     * name. It handles its own errors: success gives null, no network response or an unexpected
     * status gives the text null, and a 400 gives the server's Message. If the body cannot be
     * built the method returns without calling anything.
     */
    public void postAnswerEventInfo(String category, String subCategoryID, String resumo, String answer, final Response.Listener listener) {

        final JSONObject json = new JSONObject();

        try {
            json.put("question_id", subCategoryID);
            json.put("name", resumo);
            json.put("answer", answer);
            // -1 is sent when no user is signed in.
            json.put("user_id", preferences.getInt("MYUSERID", -1));
            json.put("emp_id", EMPLOYEE_ID);
            Timber.w("empID " + EMPLOYEE_ID);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Timber.w("JSON " + json);
        // category and language travel in the query, the rest in the body built above.
        final String url = "https://backend.example/api/EventInfo/PostAnswer/" + EVENT_ID + "?category=" + category + "&lang=" + preferences.getString("language", "pt");
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest postAnswer = new ObjectRequest(Request.Method.POST, url, json,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (listener != null) {
                                        listener.onResponse(null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No response at all (e.g. timeout or no connection)
                        if (error.networkResponse == null) {
                            if (listener != null) {
                                // The text null, not a Java null, so callers can tell a failure
                                // from success.
                                listener.onResponse("null");
                            }
                            return;
                        }
                        // The body is decoded with the platform's default charset, which on
                        // Android is UTF-8.
                        String erro = new String(error.networkResponse.data);
                        Timber.e("Erro " + erro);
                        if (error.networkResponse.statusCode == 401) {
                            // A 401 starts a new token fetch with this listener; the answer itself
                            // is not resent by this method.
                            getTokenFromService(listener);
                        } else if (error.networkResponse.statusCode == 400) {
                            try {
                                // A 400 body is read as JSON and its Message text is what the
                                // listener receives.
                                JSONObject jerro = new JSONObject(erro);
                                Timber.e("Erro " + erro);
                                if (listener != null)
                                    listener.onResponse(jerro.getString("Message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (listener != null) {
                                listener.onResponse("null");
                            }
                        }
                    }
                }, (String) token);
                postAnswer.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postAnswer);
            }
        });
    }

    /**
     * Creates a user from name, email and traced flag for this event. On success the returned
     * ROW_ID becomes MYUSERID and the submitted name, email and traced value are stored as the
     * profile; the listener is called with null only when ROW_ID could be read.
     */
    public void postUser(final String name, final String email, final int traced, final Response.Listener listener) {

        final JSONObject jsonPostUser = new JSONObject();
        try {
            jsonPostUser.put("EVENT_ID", EVENT_ID);
            jsonPostUser.put("CREATED_BY", EMPLOYEE_ID);
            jsonPostUser.put("NAME", name);
            jsonPostUser.put("EMAIL", email);
            jsonPostUser.put("TRACED", traced);
            jsonPostUser.put("LOCATION_ID", 5);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest postUserRequest = new ObjectRequest(Request.Method.POST, "https://backend.example/api/User/PostUser", jsonPostUser, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int userID = response.getInt("ROW_ID");

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userID);
                            editor.putString("MYUSERNAME", name);
                            editor.putString("MYUSEREMAIL", email);
                            editor.putInt("TRACEVISIBLE", traced);
                            editor.apply();

                            if (listener != null) {
                                listener.onResponse(null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Timber.w("postUser response: " + response);
                    }
                }, errorListener("postUser", listener), (String) token);
                postUserRequest.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postUserRequest);
            }
        });


    }


    /**
     * Sends profile changes for the signed-in user, MYUSERID or -1 when none, by PUT. EMP_ID is
     * added to the caller's object itself, so the caller sees it afterwards. The listener must not
     * be null, since success calls it without a check.
     */
    public void putUser(final JSONObject jsonObject, final Response.Listener listener) {
        int userid = preferences.getInt("MYUSERID", -1);
        try {
            jsonObject.put("EMP_ID", EMPLOYEE_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = "https://backend.example/api/User/PutUserV2/" + userid;
        Timber.e("URL :  " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest putUserRequest = new ObjectRequest(Request.Method.PUT, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A profile image uploaded by postImageToFiles waits under
                        // USER_PROFILE_IMG_TEMP; it becomes USER_PROFILE_IMG only here, once the
                        // profile update is accepted, and the temporary key is then removed. So
                        // the upload has to come first, then this call.
                        if (!preferences.getString("USER_PROFILE_IMG_TEMP", "").equals("")) {
                            preferences.edit().putString("USER_PROFILE_IMG",
                                    preferences.getString("USER_PROFILE_IMG_TEMP", "")
                            ).apply();
                            // Two separate applies; each updates memory at once, so the copy is in
                            // place before the temporary key goes.
                            preferences.edit().remove("USER_PROFILE_IMG_TEMP").apply();
                        }
                        listener.onResponse(null);
                    }
                }, errorListener("putUser", listener), (String) token, true);
                putUserRequest.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(putUserRequest);
            }
        });
    }

    /**
     * Uploads a Base64 image for the given user id, sent as the name query value together with
     * EMPLOYEE_ID. The server's image value is parked under USER_PROFILE_IMG_TEMP and becomes the
     * profile image only when a later putUser succeeds.
     */
    public void postImageToFiles(final int userID, String base64, final Response.Listener listener) {
        final String url = "https://backend.example/api/File/PostImage/" + EVENT_ID + "?name=" + userID + "&emp_id=" + EMPLOYEE_ID;
        final JSONObject object = new JSONObject();
        try{
            object.put("image", base64);
        }catch (Exception e){
            e.printStackTrace();
        }

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                Timber.e("URL :  " + url);
                ObjectRequest postImage = new ObjectRequest(Request.Method.POST, url, object,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    preferences.edit().putString("USER_PROFILE_IMG_TEMP",response.getString("image")).apply();
                                    if (listener != null)
                                        listener.onResponse(null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }, errorListener("postImageToFiles", listener), (String) token, true);
                postImage.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postImage);
            }
        });
    }

    /**
     * Registers a user with a password and stores the returned profile, including the three
     * X_VARCHAR options, FRONTAL 0 and FIRSTTIMEMAP true. The listener gets the new id as text
     * before the friends step runs. When the server reports TRACED 0, the user is sent to
     * putFriends as the single entry of a friends array.
     */
    public void postUserByRegister(final String name, final String email, final String pass, final int traced, final Response.Listener listener) {

        final JSONObject jsonPostUserByRegister = new JSONObject();
        try {
            jsonPostUserByRegister.put("EVENT_ID", EVENT_ID);
            jsonPostUserByRegister.put("CREATED_BY", EMPLOYEE_ID);
            jsonPostUserByRegister.put("NAME", name);
            jsonPostUserByRegister.put("EMAIL", email);
            jsonPostUserByRegister.put("PASS", pass);
            jsonPostUserByRegister.put("TRACED", traced);
            jsonPostUserByRegister.put("LOCATION_ID", 5);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest postUserByRegisterRequest = new ObjectRequest(Request.Method.POST, "https://backend.example/api/User/GetUserByRegister", jsonPostUserByRegister,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    int userID = response.getInt("ROW_ID");
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt("MYUSERID", userID);
                                    editor.putString("MYUSERNAME", name);
                                    editor.putString("MYUSEREMAIL", email);
                                    editor.putInt("TRACEVISIBLE", traced);
                                    // A new registration starts with FRONTAL 0, whereas the
                                    // sign-in methods take it from the server.
                                    editor.putInt("FRONTAL", 0);
                                    editor.putBoolean("FIRSTTIMEMAP", true);
                                    editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                                    editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                                    editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                                    editor.apply();

                                    if (listener != null) {
                                        listener.onResponse(userID + "");
                                    }

                                    // Read from the response, not from the submitted traced value.
                                    if (response.getInt("TRACED") == 0) {
                                        // guardar canal friends
                                        JSONArray listfriends = new JSONArray();
                                        // The entry holds the user's own id, the PICTURE value or
                                        // the text null, and the text null as colour.
                                        JSONObject friend = new JSONObject();
                                        friend.put("friend_id", userID);

                                        if (response.getString("PICTURE") != null && !response.getString("PICTURE").equalsIgnoreCase("null")) {
                                            friend.put("PICTURE", response.getString("PICTURE"));
                                        } else {
                                            friend.put("PICTURE", "null");
                                        }
                                        friend.put("colour", "null");
                                        Timber.w(" Saving " + friend);
                                        listfriends.put(friend);
                                        // No listener is passed, so the outcome is only logged.
                                        putFriends(listfriends, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, errorListener("postUserByRegister", listener), (String) token);
                postUserByRegisterRequest.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postUserByRegisterRequest);
            }
        });
    }

    /**
     * Signs in by email and password and copies the profile into preferences, with the name cut to
     * its first and last word. When a push registration id is stored it is checked against the
     * server with getCodesByUser, and for TRACED 0 the user is added as their own friend as in
     * postUserByRegister.
     */
    public void getLoginUser(final String email, final String pass, final Response.Listener listener) {
        final JSONObject user = new JSONObject();
        try {
            user.put("EVENT_ID", EVENT_ID);
            user.put("EMAIL", email);
            user.put("PASSWORD", pass);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final String url = "https://backend.example/api/User/LoginUser";

        Timber.e("LoginWithoutLoggedin " + url);
        Timber.e("LoginWithoutLoggedin email " + email);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest getUser = new ObjectRequest(Request.Method.POST, url, user, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Set back to -1 if any field cannot be read, since apply() is then
                        // skipped and nothing is saved; the listener gets "error" then.
                        int userId = -1;
                        try {
                            userId = response.getInt("ROW_ID");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userId);
                            // NAME is split on runs of whitespace. Example: first middle last is
                            // stored as first last, while a single word is kept as it is.
                            String [] names = (response.getString("NAME").split("\\s+"));
                            String firstNameAndLast = names[0];
                            if (names.length > 1)
                                firstNameAndLast += " "+ names[names.length - 1];
                            editor.putString("MYUSERNAME", firstNameAndLast);
                            editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                            editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                            editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                            editor.putString("MYUSEREMAIL", email);
                            // X_VARCHAR_1 is stored both as OPTION1 and, when not null, as
                            // CHANGED_PASSWORD through optBoolean, which reads true or false text
                            // in any letter case and gives false for anything else.
                            if (!response.getString("X_VARCHAR_1").equals("null")) {
                                editor.putBoolean("CHANGED_PASSWORD", response.optBoolean("X_VARCHAR_1"));
                            }
                            editor.putInt("TRACEVISIBLE", response.getInt("TRACED"));
                            // FRONTAL arrives as the text null for users without one, which is
                            // stored as 0.
                            if (!response.getString("FRONTAL").equals("null"))
                                editor.putInt("FRONTAL",response.getInt("FRONTAL"));
                            else editor.putInt("FRONTAL",0);

                            // PICTURE is stored as it comes, including the text null.
                            editor.putString("USER_PROFILE_IMG", response.getString("PICTURE"));
                            editor.putBoolean("FIRSTTIMEMAP", true);
                            editor.apply();
                            Timber.w("TRACED " + preferences.getInt("TRACEVISIBLE", -1));
                            // Meets getCodesByUser's need for a stored registration id.
                            if (preferences.getString("registration_id", null) != null)
                                getCodesByUser(userId, null);
                            if (response.getInt("TRACED") == 0) {
                                JSONArray array = new JSONArray();
                                JSONObject friend = new JSONObject();
                                friend.put("friend_id", userId);
                                if (response.getString("PICTURE") != null && !response.getString("PICTURE").equalsIgnoreCase("null"))
                                    friend.put("PICTURE", response.getString("PICTURE"));
                                else
                                    friend.put("PICTURE", "null");
                                friend.put("colour", "null");
                                Timber.w(" Saving " + friend);
                                array.put(friend);
                                putFriends(array, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            userId = -1;
                        }
                        // Called even when parsing failed, then with "error".
                        if (listener != null) {
                            listener.onResponse(userId != -1 ? "" + userId : "error");
                        }
                    }
                }, errorListener("getLoginUser", listener), (String) token);
                // No retry policy is set, so Volley's default applies to the login request.
                staticInstance.addToRequestQueue(getUser);
            }
        });
    }

    /**
     * Applies beacon changes to the database and, while BeaconsMonitoringService has an instance
     * and shows up among running services, to the regions it monitors. Beacons are matched by
     * upper-cased UUID, minor and major rather than by row id. There is no paging: one request
     * brings every change after BEACON_DATA. The listener must not be null when a response is
     * parsed, as it is called without a check.
     */
    public void getUpdatesAndDeletesBeacons(final Response.Listener listener) {
        // local date get from preferences, the date changes every time the method is called
        // in order to receive data only once
        final String date = preferences.getString(BEACON_DATA, OLDER_DATE);
        final String url = "https://backend.example/api/Beacons/GetUpdatesAndDeletes?event_id=" + EVENT_ID + "&date=" + date;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                StringRequest beacons = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {
                        Log.w("LOG", url + " response: " + res);
                        // Falls back to a helper built from context when the shared one is null.
                        if (db == null)
                            db = new BDHelper(context);
                        JSONObject response = null;
                        try {
                            response = new JSONObject(res);
                            JSONArray deletes = response.getJSONArray("deletes");
                            if (deletes.length() > 0) {
                                for (int i = 0; i < deletes.length(); i++) {
                                    JSONObject item = deletes.getJSONObject(i);
                                    // if beaconmonitoringservice is null we want to update&delete without it
                                    if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                        // The region is removed from monitoring before the row is
                                        // deleted, and the database helper is passed along for
                                        // that step.
                                        BeaconsMonitoringService.getInstance().removeMonitoringBeacon(item.getString("UUID").toUpperCase(), item.getString("MINOR"), item.getString("MAJOR"), db);
                                        Log.e("BEACON", "Fiz delete com serviço a correr");
                                    }
                                    // Deletes only rows that exist; the UUID is upper-cased as
                                    // getItemBeacon does, so keys match whatever case the server
                                    // used.
                                    if (db.getBeacon(item.getString("UUID").toUpperCase(), item.getString("MINOR"), item.getString("MAJOR")) != null) {
                                        db.deleteBeacon(item.getString("UUID").toUpperCase(), item.getString("MINOR"), item.getString("MAJOR"));
                                    }
                                }
                            }
                            JSONArray updates = response.getJSONArray("updates");
                            if (updates.length() > 0) {
                                for (int i = 0; i < updates.length(); i++) {
                                    // Each update has its own try, so one bad row is skipped
                                    // without stopping the rest or holding back the new date.
                                    try {
                                        JSONObject item = updates.getJSONObject(i);
                                        ItemBeacon newItem = getItemBeacon(item);
                                        if (db.getBeacon(newItem.getBeaconId(), newItem.getMinor(), newItem.getMajor()) != null) {
                                            // The stored region id is read before the row is
                                            // overwritten, since the monitoring service is told
                                            // which region to replace by that id.
                                            ItemBeacon oldBeacon = db.getBeacon(newItem.getBeaconId(), newItem.getMinor(), newItem.getMajor());
                                            final String identifier = oldBeacon.getRegionId();
                                            db.getBeaconDao().createOrUpdate(newItem);
                                            if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                                BeaconsMonitoringService.getInstance().updateMonitoringBeacon(identifier, newItem);
                                                Log.e("BEACON", "Fiz update com serviço a correr");
                                            }
                                        } else {
                                            // A beacon not stored yet is created and, with the
                                            // service running, added to monitoring.
                                            db.getBeaconDao().createOrUpdate(newItem);
                                            if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                                BeaconsMonitoringService.getInstance().addMonitoringBeacon(newItem);
                                                Log.e("BEACON", "Fiz add com serviço a correr");
                                            }
                                        }
                                        updates.put(i, null);
                                    } catch (final Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached only when the deletes and updates arrays could be read; the
                            // date is written even if single update rows failed.
                            String newDate = response.getString("date");
                            Log.e("beaons", "Beacons date: " + newDate);
                            if (newDate != null && !newDate.equals("null")) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(BEACON_DATA, newDate);
                                // commit writes synchronously on the calling thread, where the
                                // other syncs use apply.
                                editor.commit();
                            }

                            listener.onResponse(null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getUpdatesAndDeletesBeacons", listener), (String) token);
                beacons.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(beacons);
            }
        });
    }

    /**
     * Signs up or in through a social network in one request that also carries the device's push
     * registration id as CODE and the picture. The profile is stored from the response, including
     * TRACED, PICTURE and FRONTAL from the server rather than the submitted values, and the
     * listener gets the user id as text before the friends step.
     */
    public void postUserSocialNet (final String name, final String email, final int traced, final String picture, final Response.Listener listener){
        final JSONObject user = new JSONObject();
        try {
            user.put("EVENT_ID", EVENT_ID);
            user.put("CREATED_BY", EMPLOYEE_ID);
            user.put("NAME", name);
            user.put("EMAIL", email);
            user.put("TRACED", traced);
            user.put("LOCATION_ID", 5);
            user.put("PLATFORM", PLATFORM);
            // With no registration id stored, getString returns null and JSONObject.put with a
            // null value leaves CODE out of the body; a null picture leaves PICTURE out in the
            // same way.
            user.put("CODE", preferences.getString("registration_id", null));
            user.put("PICTURE", picture);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                final String url = "https://backend.example/api/User/PostUserSN";
                ObjectRequest postUser = new ObjectRequest(Request.Method.POST, url, user,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    int userId = response.getInt("ROW_ID");
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt("MYUSERID", userId);
                                    editor.putString("MYUSERNAME", name);
                                    editor.putString("MYUSEREMAIL", email);
                                    editor.putInt("TRACEVISIBLE",response.getInt("TRACED"));
                                    editor.putString("USER_PROFILE_IMG", response.getString("PICTURE"));
                                    editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                                    editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                                    editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                                    // The text null means no FRONTAL, which is stored as 0.
                                    if (!response.getString("FRONTAL").equals("null")) {
                                        Timber.w("postUserSocialNet, O meu frontal nao é null");
                                        editor.putInt("FRONTAL", response.getInt("FRONTAL"));
                                    } else {
                                        Timber.w("postUserSocialNet, O meu frontal null");
                                        editor.putInt("FRONTAL", 0);
                                    }
                                    editor.putBoolean("FIRSTTIMEMAP", true);
                                    editor.apply();
                                    if (listener != null)
                                        listener.onResponse(""+userId);
                                    if (response.getInt("TRACED") == 0) {
                                        JSONArray array = new JSONArray();
                                        JSONObject friend = new JSONObject();
                                        friend.put("friend_id", userId);
                                        if (response.getString("PICTURE") != null && !response.getString("PICTURE").equalsIgnoreCase("null"))
                                            friend.put("PICTURE", response.getString("PICTURE"));
                                        else
                                            friend.put("PICTURE", "null");
                                        friend.put("colour", "null");
                                        Timber.w(" Saving " + friend);
                                        array.put(friend);
                                        putFriends(array, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Timber.w("postUserSN response: " +response);
                            }
                        }, errorListener("postUserSocialNet", listener),(String) token);
                postUser.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postUser);
            }
        });
    }

    /**
     * Posts the user's current position for this event, with USERS_ID from MYUSERID or 0 when none
     * is stored. coordinate must not be null, since it is logged before the body is built. The
     * listener gets null on success.
     */
    public void postCoordinate(final LatLng coordinate, final Response.Listener listener){
        final JSONObject jsonObj = new JSONObject();
        Timber.w("coordinates " + coordinate.latitude + " " + coordinate.longitude);
        try {
            jsonObj.put("EVENT_ID",EVENT_ID);
            jsonObj.put("CREATED_BY",EMPLOYEE_ID);
            jsonObj.put("USERS_ID",preferences.getInt("MYUSERID",0));
            jsonObj.put("LATITUDE",coordinate.latitude);
            jsonObj.put("LONGITUDE",coordinate.longitude);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Timber.w("coordinatesJSON " + jsonObj);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                final String url = "https://backend.example/api/Time/PostTime";
                ObjectRequest pc = new ObjectRequest(Request.Method.POST, url, jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Timber.e("postCoordinate response: " + response);
                                if (listener != null)
                                    listener.onResponse(null);
                            }
                        }, errorListener("postCoordinate", listener), (String) token);
                pc.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(pc);
            }
        });
    }

    /**
     * Returns the signed-in user's friends for this event as the raw array; with no user stored,
     * -1 goes into the path. An empty array is passed on as it is.
     */
    public void getFriends(final Response.Listener listener){
        int userId = preferences.getInt("MYUSERID", -1);
        Timber.w(" USERID: " + userId);
        final String url = "https://backend.example/api/Friend/GetFriendsV2/" + userId + "?eventId=" + EVENT_ID;
        Timber.w(" URL: " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ArrayRequest friends = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getFriends response: " + response.length());
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getFriends", listener), (String) token);
                friends.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(friends);
            }
        });
    }

    /**
     * Friends with their coordinates; an empty array reaches the listener as null, unlike
     * getFriends.
     */
    public void getFriendsWithCoordinates(final Response.Listener listener) {
        int userId = preferences.getInt("MYUSERID", -1);
        final String url = "https://backend.example/api/Friend/GetFriendsWithCoordV2/" + userId + "?eventId=" + EVENT_ID;
        Timber.w(" URL: " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ArrayRequest friends = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getFriendsWithCoordinates response: " + response.length());
                        if (response.length() == 0) {
                            if (listener != null) {
                                listener.onResponse(null);
                            }
                        } else {
                            if (listener != null) {
                                listener.onResponse(response);
                            }
                        }
                    }
                }, errorListener("getFriendsWithCoordinates", listener), (String) token);
                friends.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(friends);
            }
        });
    }

    /**
     * Coordinates of the event's public users, with an empty array reported as null.
     */
    public void getPublicUsersCoordinates(final Response.Listener listener) {
        final String url = "https://backend.example/api/User/GetPublicUsersCoordsV2/" + EVENT_ID;
        Timber.w(" URL: " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ArrayRequest publicUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getPublicUsersCoordinates response: " + response.length());
                        if (response.length() == 0) {
                            if (listener != null) {
                                listener.onResponse(null);
                            }
                        } else {
                            if (listener != null) {
                                listener.onResponse(response);
                            }
                        }
                    }
                }, errorListener("getPublicUsersCoordinates", listener), (String) token);
                // Own policy with one retry instead of the shared three, keeping the same 5000 ms
                // timeout.
                publicUsers.setRetryPolicy(new DefaultRetryPolicy(5000,1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                staticInstance.addToRequestQueue(publicUsers);
            }
        });
    }

    /**
     * Asks whether the signed-in user is traced and stores the result under TRACEVISIBLE; the
     * listener is called with null even when result is missing from the response.
     */
    public void getTraceUser(final Response.Listener listener) {
        int userId = preferences.getInt("MYUSERID", -1);
        final String url = "https://backend.example/api/User/GetTraceUser/" + userId;

        Timber.w(" URL: " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest traceUser = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getTraceUser response: " + response);
                        try {
                            preferences.edit().putInt("TRACEVISIBLE", response.getInt("result")).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("getTraceUser", listener), (String) token);
                traceUser.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(traceUser);
            }
        });
    }

    /**
     * Sends a friends array for the signed-in user, who is both OWNER_ID in the body and the id in
     * the path. The array goes out as given; the sign-in methods call this with a single entry
     * holding the user's own id.
     */
    public void putFriends(final JSONArray array, final Response.Listener listener) {
        int userId = preferences.getInt("MYUSERID", -1);
        final JSONObject obj = new JSONObject();
        try {
            obj.put("EVENT_ID", EVENT_ID);
            obj.put("OWNER_ID", userId);
            obj.put("friends", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = "https://backend.example/api/Friend/PutFriends/" + userId;
        Timber.w("URL: " + "\njson: " + obj);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest pf = new ObjectRequest(Request.Method.PUT, url, obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("putFriends response: " + response);
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("putFriends", listener), (String) token);
                pf.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(pf);
            }
        });
    }

    /**
     * Public users of the event as a raw array, passed on even when empty.
     */
    public void getPublicUsersForMap (final Response.Listener listener) {
        final String url = "https://backend.example/api/User/GetPublicUsersV2/" + EVENT_ID;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ArrayRequest publicUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getPublicUsers response: " + response.length());
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getPublicUsersForMap", listener), (String) token);
                publicUsers.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(publicUsers);
            }
        });
    }

    /**
     * Reloads the signed-in user's profile by MYUSERID and overwrites the stored name, email,
     * TRACEVISIBLE, picture and options, and MYUSERID itself with the returned ROW_ID. FRONTAL is
     * left as it was. The listener gets the response object only when every field could be read.
     */
    public void getUsersById(final Response.Listener listener) {
        int userId = preferences.getInt("MYUSERID", -1);
        final String url = "https://backend.example/api/User/GetUserByIdV2/" + userId + "?admin=false";
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest userObj = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getUsersById response: " + response.length());
                        try {
                            int userId = response.getInt("ROW_ID");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userId);
                            editor.putString("MYUSERNAME", response.getString("NAME"));
                            editor.putString("MYUSEREMAIL", response.getString("EMAIL"));
                            editor.putInt("TRACEVISIBLE", response.getInt("TRACED"));
                            editor.putString("USER_PROFILE_IMG", response.getString("PICTURE"));
                            editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                            editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                            editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                            editor.apply();
                            if (listener != null)
                                listener.onResponse(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getUsersById", listener), (String) token);
                userObj.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }

    /**
     * Looks a user up by email within this event; Uri.encode escapes characters such as + and @ so
     * they survive the query string. The response object is passed on unparsed.
     */
    public void getUsersByEmail(String email, final Response.Listener listener) {
        final String url = "https://backend.example/api/User/GetUserByEmail/" + EVENT_ID + "?email=" + Uri.encode(email);
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {
                ObjectRequest userObj = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getUsersByEmail response: " + response.length());
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getUsersByEmail", listener), (String) token);

                userObj.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(userObj);
            }
        });

    }

    /**
     * One page of users from the ETL listing, passed on as the raw array.
     */
    public void getUsersETLByPage(int page, int records, final Response.Listener listener) {
        final String url = "https://backend.example/api/User/GetUserETLPage?event_id=" + EVENT_ID + "&page=" + page + "&records=" + records;
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {
                ArrayRequest users = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getUsersETL response: " + response.length());
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getUsersETLByPage", listener), (String) token);

                users.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(users);
            }
        });

    }

    /**
     * Looks users up by a named identifying field and its value; the raw array goes to the
     * listener.
     */
    public void getUserETLByIdent(String parameter, String valor, final Response.Listener listener) {

        final String url = "https://backend.example/api/User/GetUserETLIdent?event_id=" + EVENT_ID + "&parameter=" + parameter + "&valor=" + valor;
        Timber.w(" URL - " + url);

        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {

                ArrayRequest users = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getUserETLByIdent response: " + response.length());
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getUserETLByIdent", listener), (String) token);

                users.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(users);
            }
        });

    }

    /**
     * Sets FIRSTTIMEACCESS to false as soon as a response arrives, then stores percentages and
     * district names as two parallel lists in the text form of ArrayList. Example: rows with 10
     * and 20 are stored as [10, 20] under allPERCENTAGE.
     */
    public void getStatisticsByDistrict(final Response.Listener listener) {
        final String url = "https://backend.example/api/Statistic/GetStatistics?event_id=" + EVENT_ID;
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {
                ArrayRequest statistic = new ArrayRequest(url, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("FIRSTTIMEACCESS", false);
                        editor.apply();
                        JSONObject obj;
                        ArrayList<String> alPercentage = new ArrayList<String>();
                        ArrayList<String> alDistritos = new ArrayList<String>();

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                obj = response.getJSONObject(i);
                                String percentage = obj.getString("PERCENTAGE");
                                String district = obj.getString("DISTRICT");
                                // Both values are read before either is added, so a row missing
                                // one field is left out of both lists and the positions stay
                                // paired.
                                alDistritos.add(district);
                                alPercentage.add(percentage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // A fresh editor for the lists, as the first one was already applied.
                        editor = preferences.edit();
                        editor.putString("allPERCENTAGE", alPercentage.toString());
                        editor.putString("allNames", alDistritos.toString());
                        editor.apply();

                        if (listener != null) {
                            listener.onResponse(response);
                        }

                    }
                }, errorListener("getStatisticsByDistrict", listener), (String) token);

                statistic.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(statistic);
            }
        });

    }

    /**
     * Sends the local click and print counters for every publicity row, then takes the sent counts
     * off them once the server accepts. On success the listener is not called; it only reaches
     * errorListener.
     */
    public void postClicksAndPrintsOfPublicity(final Response.Listener listener) {
        // The body is built from a snapshot of the local counters taken now, before the token is
        // known; counts made after this point are not in it.
        final JSONObject obj = new JSONObject();
        JSONObject oneAdd;
        JSONArray listOfAllAdds = new JSONArray();
        List<ItemPublicity> items = db.getPublicity();
        // -1 is sent as USER_ID when nobody is signed in.
        int userId = preferences.getInt("MYUSERID", -1);

        try {
            for (int i = 0; i != items.size(); i++) {
                oneAdd = new JSONObject();
                oneAdd.put("ROW_ID", items.get(i).getId());
                oneAdd.put("PRINTS", items.get(i).getNumberOfPrints());
                oneAdd.put("CLICKS", items.get(i).getNumberOfClicks());

                listOfAllAdds.put(i, oneAdd);
            }
            obj.put("EVENT_ID", EVENT_ID);
            obj.put("USER_ID", userId);

            // Sets the shared dateFormat to UTC, where it stays for every later use in this
            // process.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // CREATED is the current time in UTC, to the second, without a zone suffix.
            obj.put("CREATED", dateFormat.format(new Date()));
            obj.put("PLATFORM", PLATFORM);
            obj.put("ADDS", listOfAllAdds);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = "https://backend.example/api/Publicity/CountClicksAndImpressions";

        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {
                ObjectRequest postClicksAndPrints = new ObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Counters were sent, so take the sent counts off the local ones; what
                        // was counted since the snapshot stays for the next post
                        List<ItemPublicity> items = db.getPublicity();
                        for (int i = 0; i != items.size(); i++) {
                            ItemPublicity publicity = items.get(i);
                            // Matched by ROW_ID text against the snapshot. Example: 5 clicks were
                            // sent and 2 more were counted meanwhile, so the row now holds 7 and
                            // keeps 2. A row with no entry in the snapshot keeps its counts but is
                            // written back anyway.
                            for (int j = 0; j != listOfAllAdds.length(); j++) {
                                JSONObject sent = listOfAllAdds.optJSONObject(j);
                                if (publicity.getId().equals(sent.optString("ROW_ID"))) {
                                    publicity.setNumberOfClicks(publicity.getNumberOfClicks() - sent.optInt("CLICKS"));
                                    publicity.setNumberOfPrints(publicity.getNumberOfPrints() - sent.optInt("PRINTS"));
                                }
                            }

                            // Every row is written back, changed or not.
                            db.createOrUpdateItemPublicity(publicity);
                        }
                    }
                }, errorListener("postClicksAndPrints", listener), (String) token);

                postClicksAndPrints.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postClicksAndPrints);
            }
        });

    }

    /**
     * Posts the pending click and print counters, then pages through publicity changes for images
     * of the given width. The counter post and the page request each wait only on their own token,
     * so they can reach the server in either order. Counter errors also report error to this
     * listener.
     */
    public void getUpdatesAndDeletesPublicityByPage(final int width, final int page, final int records, final Response.Listener listener) {

        // Each follow-up page comes back through this method, so the counters are posted again for
        // every page after the first.
        postClicksAndPrintsOfPublicity(listener);

        String date = preferences.getString(PUB_DATA, OLDER_DATE);

        final String url = "https://backend.example/api/Publicity/GetUpdates/" + EVENT_ID + "?date=" + date + "&width=" + width + "&page=" + page + "&records=" + records;
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {

                // Request errors of this sync are logged under the name getUpdateNewsByDate.
                ObjectRequest publicityUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            new AsyncTask<JSONObject, Void, Void>() {
                                JSONObject response;
                                boolean failed;

                                @Override
                                protected Void doInBackground(JSONObject... params) {
                                    response = params[0];
                                    try {

                                        JSONArray deletes = response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {

                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deletePublicityRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                JSONObject item = updates.getJSONObject(i);

                                                // getItemPublicity writes the image as Interstitial
                                                // or Banner plus the row id, or stores
                                                // newsDefault.jpg as the link when there is no
                                                // image.
                                                ItemPublicity pubItem = getItemPublicity(item);
                                                db.createOrUpdateItemPublicity(pubItem);

                                                updates.put(i, null);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        failed = true;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    try {
                                        JSONArray updates = response.getJSONArray("updates");

                                        // A page with fewer than 20 updates is the last one
                                        if (updates.length() < RECORDS) {

                                            String pubNewDate = response.getString("date");
                                            if (!failed && pubNewDate != null && !pubNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putBoolean("getPub", true);
                                                editor.putInt("ID_LISTA", 0);
                                                editor.putString(PUB_DATA, pubNewDate);
                                                editor.apply();
                                            }
                                            // Set on the last page whether or not storing failed,
                                            // unlike the date and getPub.
                                            SharedPreferences.Editor edit = preferences.edit();
                                            edit.putBoolean("PUBLICITY", true);
                                            edit.apply();
                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.execute(response);

                            try {
                                JSONArray updates = response.getJSONArray("updates");
                                if (updates.length() >= RECORDS) {
                                    getUpdatesAndDeletesPublicityByPage(width, page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getUpdateNewsByDate", listener), (String) token);

                publicityUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(publicityUpdateByDate);
            }
        });

    }

    /**
     * Downloads a background image for the given id and size, writes it as background plus
     * id_image and records id_image under backgroundBO. The listener is given only to
     * errorListener, so success calls nothing.
     */
    public void getBackground(String id, String width, String height, final Response.Listener listener) {
        final String url = "https://backend.example/api/Backgrounds/GetBackground/" + id + "?event_id=" + EVENT_ID + "&width=" + width + "&height=" + height;
        Timber.e("URL " + url);
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {

                ObjectRequest background = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String id_image = response.getString("id_image");
                            String image = response.getString("image");
                            if (!image.equals("") && !image.equals("null")) {
                                byte[] bte = Base64.decode(image, Base64.DEFAULT);
                                String imgLink = "background" + id_image + ".jpg";
                                saveImageBytesOnSDCard(bte, imgLink);
                                SharedPreferences.Editor backgroundBO = preferences.edit();
                                // Recorded only after the file write has run, so backgroundBO
                                // names a file written by this call unless the write itself
                                // failed.
                                backgroundBO.putString("backgroundBO", id_image);
                                backgroundBO.apply();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("getBackground", listener), (String) token);

                background.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(background);
            }
        });

    }

    /**
     * Adds the two images of a trial row already stored locally; a row not in the database is
     * ignored, and each absent, empty or null image leaves its link unchanged. The file names
     * trial and trial2 differ from the stage and stage2 names getItemTrial writes, so one trial
     * can have files under both.
     */
    public void getImagesTrialsById(final String id, final Response.Listener listener) {

        final String url = "https://backend.example/api/Classificacoes/GetImagesTrialById/" + id;

        Timber.e("getImageTrialById " + url);
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {

                ObjectRequest trialImages = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                JSONObject response = params[0];
                                try {
                                    String id = response.getString("ROW_ID");
                                    ItemTrial item = db.getItemTrialById(id);
                                    if (item != null) {
                                        String image = "";
                                        if (response.has("IMAGE")) {
                                            image = response.getString("IMAGE");
                                        }
                                        if (!image.equals("") && !image.equals("null")) {
                                            byte[] bte = Base64.decode(image, Base64.DEFAULT);
                                            String imgLink = "trial" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);
                                            item.setImage(imgLink);
                                        }
                                        String image2 = "";
                                        if (response.has("IMAGE_2")) {
                                            image2 = response.getString("IMAGE_2");
                                        }
                                        if (!image2.equals("") && !image2.equals("null")) {
                                            byte[] bte = Base64.decode(image2, Base64.DEFAULT);
                                            String imgLink = "trial2" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);
                                            item.setImage2(imgLink);
                                        }

                                        // The row is written back even when neither image changed.
                                        db.createOrUpdateItemTrial(item);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                if (listener != null) {
                                    listener.onResponse(null);
                                }
                            }
                        }.execute(response);
                    }
                }, errorListener("getImagesTrialsById", listener), (String) token);

                trialImages.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(trialImages);
            }
        });
    }

    /**
     * Pages through trial changes like the other classification syncs; the last page stores the
     * date and clears a flag named botao plus the menu_etapas string.
     */
    public void getClassificationTrials(final int page, final int records, final Response.Listener listener) {
        String date = preferences.getString(CLASSIFICATION_TRIALS, OLDER_DATE);

        final String url = "https://backend.example/api/Classificacoes/GetUpdatesAndDeletesTrials?event_id=" + EVENT_ID + "&date=" + date + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {

                ObjectRequest trials = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Timber.e("URL: " + url);
                            new AsyncTask<JSONObject, Void, Void>() {
                                JSONObject response;
                                boolean failed;

                                @Override
                                protected Void doInBackground(JSONObject... params) {
                                    response = params[0];
                                    try {
                                        JSONArray deletes = response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deleteTrialRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }
                                        JSONArray updates = response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                JSONObject item = updates.getJSONObject(i);
                                                ItemTrial newItem = getItemTrial(item);
                                                db.createOrUpdateItemTrial(newItem);
                                                updates.put(i, null);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        failed = true;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    try {
                                        JSONArray updates = response.getJSONArray("updates");
                                        // A page with fewer than 20 updates is the last one
                                        if (updates.length() < RECORDS) {
                                            String trialNewDate = response.getString("date");
                                            if (!failed && trialNewDate != null && !trialNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(CLASSIFICATION_TRIALS, trialNewDate);
                                                // The flag key comes from a string resource, so it
                                                // follows the app's current language.
                                                editor.putBoolean("botao" + context.getString(R.string.menu_etapas), false);
                                                editor.apply();
                                            }
                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.execute(response);
                            try {
                                JSONArray updates = response.getJSONArray("updates");
                                if (updates.length() >= RECORDS) {
                                    getClassificationTrials(page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassificationTrials", listener), (String) token);

                trials.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(trials);
            }
        });
    }

    // GET CATEGORIES
    public void getClassificationCategory(final int page, final int records, final Response.Listener listener){

        // Pages through categories; each category row also lists its trials, which are written to
        // a separate relation table.
        String date = preferences.getString(CLASSIFICATION_CATEGORY, OLDER_DATE);
        final String url = "https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesCategoriesV2?event_id="+EVENT_ID+"&date="+date+"&page="+page+"&records="+records+"&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest categories = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Timber.e("URL: " + url);
                            new AsyncTask<JSONObject, Void, Void>() {
                                JSONObject response;
                                boolean failed;

                                @Override
                                protected Void doInBackground(JSONObject... objects) {
                                    response = objects[0];

                                    try {
                                        JSONArray deletes = response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject deletesItem = deletes.getJSONObject(i);

                                                db.deleteCategoryRow(deletesItem.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                final JSONObject updatesItem = updates.getJSONObject(i);

                                                ItemCategory newItem = getItemCategory(updatesItem);

                                                db.createOrUpdateItemCategory(newItem);

                                                // trials is required on every category row; for each
                                                // entry the relation is updated when that category
                                                // and trial pair already exists and inserted
                                                // otherwise. Pairs no longer listed are not removed
                                                // by this step.
                                                JSONArray categoriesTrialsArray = updatesItem.getJSONArray("trials");

                                                for (int y = 0; y < categoriesTrialsArray.length(); y++) {
                                                    final JSONObject categoryTrialRelation = categoriesTrialsArray.getJSONObject(y);

                                                    // The relation takes its category id and name from
                                                    // the category just mapped.
                                                    ItemCategoryTrialRel relation = getItemCategoryTrialRel(newItem.getId(), newItem.getName(), categoryTrialRelation);

                                                    if (db.searchItemCategoryTrialByIds(relation.getCategoryId(), relation.getTrialId())) {
                                                        db.updateCategoryTrialRel(relation);
                                                    } else {
                                                        db.insertCategoryTrialRel(relation);
                                                    }
                                                }

                                                updates.put(i, null);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        failed = true;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    try {
                                        if (response.getJSONArray("updates").length() < RECORDS) {
                                            String categoryNewDate = response.getString("date");
                                            if (!failed && categoryNewDate != null && !categoryNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(CLASSIFICATION_CATEGORY, categoryNewDate);
                                                // The same flag getClassifications clears.
                                                editor.putBoolean("botao" + context.getString(R.string.menu_classificacoes), false);
                                                editor.apply();
                                            }

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.execute(response);

                            try {
                                if (response.getJSONArray("updates").length() >= RECORDS) {
                                    getClassificationCategory(page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassificationCategory", listener), (String) token);
                categories.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(categories);
            }
        });
    }



    //region REGISTERED USERS
    public void getImageRegisteredUserById(final String userId, final Response.Listener listener){
        // Adds the image of a registered user already stored locally; unknown rows are ignored.
        // Unlike the trial image fetch, the row is written back only when an image was decoded.
        final String url = "https://backoffice-api.example/api/Classificacoes/GetImageParticipantById/" + userId;
        Timber.e("getImageRegisteredUserById " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest registeredUserImage = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... objects) {
                                JSONObject response = objects[0];
                                try {
                                    String id = response.getString("ROW_ID");

                                    ItemRegisteredUser item = db.getRegisteredUserById(id);

                                    if (item != null) {
                                        String imageBase64 = "";

                                        if (response.has("IMAGE")) {
                                            imageBase64 = response.getString("IMAGE");
                                        }

                                        if (!imageBase64.equals("") && !imageBase64.equals("null")) {
                                            byte[] bte = Base64.decode(imageBase64, Base64.DEFAULT);

                                            // Same file name getItemRegisteredUser uses, so this
                                            // overwrites the image from the list sync.
                                            String imgLink = "registeredUser" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);

                                            item.setImage(imgLink);
                                            db.createOrUpdateItemRegisteredUser(item);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                if (listener != null) {
                                    listener.onResponse(null);
                                }
                            }
                        }.execute(response);
                    }
                }, errorListener("getImageRegisteredUserById", listener), (String) token);
                registeredUserImage.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(registeredUserImage);
            }
        });
    }

    public void getClassificationRegisteredUsers(final int page, final int records, final Response.Listener listener){

        // Pages through registered users; the last page stores the date and clears the flag named
        // botao plus menu_ciclistas.
        String date = preferences.getString(CLASSIFICATION_REGISTERED_USERS, OLDER_DATE);
        final String url = "https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesParticipants?event_id="+EVENT_ID+"&date="+date+"&page="+page+"&records="+records+"&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest registeredUsers = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            new AsyncTask<JSONObject, Void, Void>() {
                                JSONObject response;
                                boolean failed;

                                @Override
                                protected Void doInBackground(JSONObject... objects) {
                                    response = objects[0];

                                    try {
                                        JSONArray deletes = response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject deletesItem = deletes.getJSONObject(i);

                                                db.deleteRegisteredUserRow(deletesItem.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                final JSONObject updatesItem = updates.getJSONObject(i);

                                                ItemRegisteredUser newItem = getItemRegisteredUser(updatesItem);

                                                db.createOrUpdateItemRegisteredUser(newItem);

                                                updates.put(i, null);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        failed = true;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    try {
                                        if (response.getJSONArray("updates").length() < RECORDS) {
                                            String registeredUserNewDate = response.getString("date");
                                            if (!failed && registeredUserNewDate != null && !registeredUserNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(CLASSIFICATION_REGISTERED_USERS, registeredUserNewDate);
                                                editor.putBoolean("botao" + context.getString(R.string.menu_ciclistas), false);
                                                editor.apply();
                                            }

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.execute(response);

                            try {
                                if (response.getJSONArray("updates").length() >= RECORDS) {
                                    getClassificationRegisteredUsers(page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassificationRegisteredUsers", listener), (String) token);
                registeredUsers.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(registeredUsers);
            }
        });
    }
    //endregion

    //region TEAMS
    public void getImageTeamById(final String teamId, final Response.Listener listener){
        // Adds the image of a team already stored locally under the same team file name
        // getItemTeam uses; the row is written back only when an image was decoded.
        final String url = "https://backoffice-api.example/api/Classificacoes/GetImageTeamById/" + teamId;
        Timber.e("getImageTeamById " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest teamImage = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... objects) {
                                JSONObject response = objects[0];
                                try {
                                    String id = response.getString("ROW_ID");

                                    ItemTeam item = db.getTeamById(id);

                                    if (item != null) {
                                        String imageBase64 = "";

                                        if (response.has("IMAGE")) {
                                            imageBase64 = response.getString("IMAGE");
                                        }

                                        if (!imageBase64.equals("") && !imageBase64.equals("null")) {
                                            byte[] bte = Base64.decode(imageBase64, Base64.DEFAULT);

                                            String imgLink = "team" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);

                                            item.setImage(imgLink);
                                            db.createOrUpdateItemTeam(item);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                if (listener != null) {
                                    listener.onResponse(null);
                                }
                            }
                        }.execute(response);
                    }
                }, errorListener("getImageTeamById", listener), (String) token);
                // No retry policy is set here, so Volley's default applies.
                staticInstance.addToRequestQueue(teamImage);
            }
        });
    }

    public void getClassificationTeams(final int page, final int records, final Response.Listener listener){

        // Pages through teams; the last page stores the date and clears the flag named botao plus
        // menu_equipas.
        String date = preferences.getString(CLASSIFICATION_TEAMS, OLDER_DATE);
        final String url = "https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesTeams?event_id="+EVENT_ID+"&date="+date+"&page="+page+"&records="+records+"&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest teams = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.e("URL: " + url);
                        if (response != null) {
                            new AsyncTask<JSONObject, Void, Void>() {
                                JSONObject response;
                                boolean failed;

                                @Override
                                protected Void doInBackground(JSONObject... objects) {
                                    response = objects[0];

                                    try {
                                        JSONArray deletes = response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject deletesItem = deletes.getJSONObject(i);

                                                db.deleteTeamRow(deletesItem.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                final JSONObject updatesItem = updates.getJSONObject(i);

                                                ItemTeam newItem = getItemTeam(updatesItem);

                                                db.createOrUpdateItemTeam(newItem);

                                                updates.put(i, null);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        failed = true;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    try {
                                        if (response.getJSONArray("updates").length() < RECORDS) {
                                            String teamNewDate = response.getString("date");
                                            if (!failed && teamNewDate != null && !teamNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(CLASSIFICATION_TEAMS, teamNewDate);
                                                editor.putBoolean("botao" + context.getString(R.string.menu_equipas), false);
                                                editor.apply();
                                            }

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.execute(response);

                            try {
                                if (response.getJSONArray("updates").length() >= RECORDS) {
                                    getClassificationTeams(page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassificationTeams", listener), (String) token);
                teams.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(teams);
            }
        });
    }

    //region CLASSIFICATIONS
    public void getClassifications(final int page, final int records, final Response.Listener listener){

        // Pages through classification rows, asking from 10 seconds before the stored date.
        String date = preferences.getString(CLASSIFICATIONS, OLDER_DATE);
        // Ask from 10 seconds before the last sync date
        try {
            // Parsed with the shared dateFormat, whose zone may already be UTC; the same object
            // formats it back, so the shift is exact either way. Example: a stored value ending
            // T10:00:05 goes out ending T09:59:55, and OLDER_DATE loses its .000Z, which parse
            // ignores. If parsing fails the stored text goes out unchanged.
            Date dataD = dateFormat.parse(date);
            dataD.setTime(dataD.getTime() - 10000);
            date = dateFormat.format(dataD);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        final String url = "https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesClassifications?event_id="+EVENT_ID+"&date="+date+"&page="+page+"&records="+records + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest classifications = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Timber.e("URL: " + url);
                            new AsyncTask<JSONObject, Void, Void>() {
                                JSONObject response;
                                boolean failed;

                                @Override
                                protected Void doInBackground(JSONObject... objects) {
                                    response = objects[0];

                                    try {
                                        JSONArray deletes = response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject deletesItem = deletes.getJSONObject(i);

                                                db.deleteRankingRow(deletesItem.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                final JSONObject updatesItem = updates.getJSONObject(i);

                                                // getItemRanking writes a thumbnail named
                                                // rankingThumb plus the row id.
                                                ItemRanking newItem = getItemRanking(updatesItem);

                                                db.createOrUpdateItemRanking(newItem);

                                                updates.put(i, null);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        failed = true;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    try {
                                        if (response.getJSONArray("updates").length() < RECORDS) {
                                            String classificationsNewDate = response.getString("date");
                                            if (!failed && classificationsNewDate != null && !classificationsNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(CLASSIFICATIONS, classificationsNewDate);
                                                editor.putBoolean("botao" + context.getString(R.string.menu_classificacoes), false);
                                                editor.apply();
                                            }

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.execute(response);

                            try {
                                // The next page shifts the stored date back again, which gives this
                                // url's date, since only the last page stores a new one. It always
                                // asks for 20 records.
                                if (response.getJSONArray("updates").length() >= RECORDS) {
                                    getClassifications(page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassifications", listener), (String) token);
                classifications.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(classifications);
            }
        });
    }
    //endregion


    public void getClassificationCountries(int page, int records, Response.Listener listener) {

        // Pages through countries; the last page stores the date and clears the literal flag
        // botaocountrisData.
        String date = preferences.getString(CLASSIFICATION_COUNTRIES, OLDER_DATE);
        String url = "https://backend.example/api/Classificacoes/GetUpdatesAndDeletesCountries?event_id=" + EVENT_ID +
                "&date=" + date +
                "&page=" + page +
                "&records=" + records +
                "&lang=" + preferences.getString("language", "pt");
        // Typed as a String listener, so the token reaches the request without a cast.
        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest getClassificationsCountries = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {


                        Timber.e("URL: " + url);
                        new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response;
                            boolean failed;

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                response = params[0];

                                try {
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if (deletes.length() > 0) {
                                        for (int i = 0; i < deletes.length(); i++) {
                                            JSONObject item = deletes.getJSONObject(i);
                                            db.deleteCountryRow(item.getString("DELETED_ROW_ID"));
                                        }
                                    }


                                    JSONArray updates = response.getJSONArray("updates");
                                    if (updates.length() > 0) {
                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject item = updates.getJSONObject(i);
                                            // getItemCountry requires NAME and IMAGE_THUMB on each
                                            // row.
                                            ItemCountry newItem = getItemCountry(item);
                                            db.createOrUpdateItemCountry(newItem);
                                            updates.put(i, null);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    failed = true;
                                }
                                return null;
                            }


                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                try {
                                    if (response.getJSONArray("updates").length() < RECORDS) {


                                        String countryNewDate = response.getString("date");
                                        if (!failed && countryNewDate != null && !countryNewDate.equals("null")) {
                                            // save Date
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString(CLASSIFICATION_COUNTRIES, countryNewDate);
                                            editor.putBoolean("botaocountrisData", false);
                                            editor.apply();


                                        }

                                        if (listener != null) {
                                            listener.onResponse(null);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }.execute(response);


                        // a full page means more rows may follow: fetch the next page
                        try {
                            if (response.getJSONArray("updates").length() >= RECORDS) {
                                getClassificationCountries(page + 1, RECORDS, listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }
                }, errorListener("getClassificationCountries", listener), token);
                getClassificationsCountries.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getClassificationsCountries);

            }
        });

    }



    /**
     * Reads one page of a theme's info rows without any sync date and passes the raw array on;
     * nothing is stored.
     */
    public void getEventInfoByThemeAndPage(final String theme, final int page, final int records, final Response.Listener listener) {

        final String url = "https://backend.example/api/EventInfo/GetEventInfoByPageAndTheme/" +
                EVENT_ID +
                "?page=" + page +
                "&records=" + records +
                "&theme=" + theme;
        Timber.w("getEventInfoByThemeAndPage :  "+url);
        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(String token) {

                ArrayRequest eventInfos = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getEventInfoByThemeAndPage", listener), token);
                eventInfos.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(eventInfos);

            }
        });

    }



    /**
     * Loads approved feed posts, adding user_id only when a user is signed in, and turns the array
     * into FeedElement objects with Gson before passing it on. No retry policy is set, so Volley's
     * default applies.
     */
    public void getFeed(final Response.Listener listener) {
        int userId = preferences.getInt("MYUSERID", -1);
        String url = "https://backend.example/api/Feed/GetFeed?event_id=" + EVENT_ID +
                (userId != -1 ? "&user_id=" + userId : "") +
                "&aproved=true";
        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {
                ArrayRequest feed = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (listener != null) {
                            // Gson maps each JSON object onto a FeedElement by field name.
                            listener.onResponse(new Gson().fromJson(response.toString(), FeedElement[].class));
                        }
                    }
                }, errorListener("getFeed", listener), token);
                staticInstance.addToRequestQueue(feed);
            }
        });
    }

    /**
     * Loads the posts of the user chosen by MYUSERID from preferences, mapped to FeedElement as in
     * getFeed; errors are logged under getFeed.
     */
    public void getFeedByUser(final Response.Listener listener, final String user) {
        int userId = preferences.getInt("MYUSERID", -1);
        String url = "https://backend.example/api/Feed/GetFeedFromUser?event_id=" + EVENT_ID +
                (userId != -1 ? "&user_id=" + userId : "");
        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {
                ArrayRequest feed = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (listener != null) {
                            listener.onResponse(new Gson().fromJson(response.toString(), FeedElement[].class));
                        }
                    }
                }, errorListener("getFeed", listener), token);
                staticInstance.addToRequestQueue(feed);
            }
        });
    }

    /**
     * Adds employee_id and the stored MYUSERID as user_id to the caller's object itself and posts
     * it as a new feed post.
     */
    public void addNewPost(final Response.Listener listener, final JSONObject jsonObject) {
        final String url = "https://backend.example/api/Feed/PostFeedPost?event_id=" + EVENT_ID;
        try {
            jsonObject.put("employee_id", EMPLOYEE_ID);
            jsonObject.put("user_id", preferences.getInt("MYUSERID", -1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The log line reads text and photo; an object without them only makes this logging
            // fail, and the post is still sent.
            Log.e("BO", "POST " + url + " " + jsonObject.getString("employee_id") + " " + jsonObject.getString("user_id") + " " + jsonObject.getString("text") + " " + jsonObject.getString("photo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest post = new ObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("BO", "POST " + url + response);

                        if (listener != null) {
                            listener.onResponse(null);
                        }

                    }
                }, errorListener("FeedPost", listener), token, true);

                // 10000 ms timeout, three retries and a backoff multiplier of 1.0;
                // DefaultRetryPolicy adds timeout times multiplier to the timeout on each retry,
                // so the four attempts wait 10, 20, 40 and 80 seconds.
                post.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
                staticInstance.addToRequestQueue(post);

            }
        });
    }

    /**
     * Edits a feed post named by post_id and user_id in the query, sending the caller's object,
     * with employee_id and the stored MYUSERID added to it, by POST.
     */
    public void editPost(final int post_id, final int user_id, final Response.Listener listener, final JSONObject jsonObject) {
        final String url = "https://backend.example/api/Feed/EditFeedPost?event_id=" + EVENT_ID + "&user_id=" + user_id + "&post_id=" + post_id;
        try {
            jsonObject.put("employee_id", EMPLOYEE_ID);
            jsonObject.put("user_id", preferences.getInt("MYUSERID", -1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Log.e("BO", "POST " + url + " " + jsonObject.getString("employee_id") + " " + jsonObject.getString("user_id") + " " + jsonObject.getString("text") + " " + jsonObject.getString("photo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest post = new ObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("BO", "POST " + url + response);

                        if (listener != null) {
                            listener.onResponse(null);
                        }

                    }
                }, errorListener("FeedPost", listener), token, true);
                // Same growing timeout as addNewPost.
                post.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
                staticInstance.addToRequestQueue(post);

            }
        });
    }


    /**
     * Posts a new info row with a title, description, four options and a category number. lang is
     * fixed to pt here, whatever the language preference holds. The listener must not be null,
     * since success calls it unchecked.
     */
    public void postInfo( final String title, final String description, final String opt1, final String opt2, final String opt3, final String opt4, final int category, final Response.Listener listener) {

        final JSONObject object = new JSONObject();

        try {
            object.put("Title", title);
            object.put("Description", description);
            object.put("emp_id", EMPLOYEE_ID);
            object.put("event_id", EVENT_ID);
            object.put("Option_1", opt1);
            object.put("Option_2", opt2);
            object.put("Option_3", opt3);
            object.put("Option_4", opt4);
            object.put("category", category);
            object.put("lang", "pt");

        } catch (Exception e) {

            e.printStackTrace();
        }

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {
                ObjectRequest postInfoRequest = new ObjectRequest(Request.Method.POST, "https://backend.example/api/EventInfo/PostInfo", object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(null);
                    }
                }, errorListener("postInfo", listener), token, true);


                postInfoRequest.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postInfoRequest);
            }
        });
    }


    /**
     * Likes a post as the given user, with no body and Volley's default retry policy.
     */
    public void likePost(int post_id, int user_id, final Response.Listener listener) {
        final String url = "https://backend.example/api/Feed/PostFeedLike?post_id=" +
                post_id +
                "&user_id=" + user_id;

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest like = new ObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("PostFeedLike", listener), token, true);
                staticInstance.addToRequestQueue(like);

            }
        });
    }


    /**
     * Deletes a post through a GET with event, user and post ids in the query; no retry policy is
     * set.
     */
    public void deletePost(int post_id, int user_id, final Response.Listener listener) {
        final String url = "https://backend.example/api/Feed/DeleteFeedPost?event_id=" + EVENT_ID +
                "&user_id=" + user_id +
                "&post_id=" + post_id;

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest deletion = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("DeleteFeedPost", listener), token, true);

                staticInstance.addToRequestQueue(deletion);

            }
        });
    }


    /**
     * Counterpart of likePost for dislikes, with the same query parameters.
     */
    public void dislikePost(int post_id, int user_id, final Response.Listener listener) {
        final String url = "https://backend.example/api/Feed/PostFeedDislike?post_id=" +
                post_id +
                "&user_id=" +
                user_id;

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest dislike = new ObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("PostFeedDislike", listener), token, true);
                staticInstance.addToRequestQueue(dislike);

            }
        });
    }


    /**
     * Posts a comment on a post: user, text and employee_id go in the body, the post id in the
     * query.
     */
    public void commentPost(final int post_id, final int user_id, final String text, final Response.Listener listener) {
        final String url = "https://backend.example/api/Feed/PostFeedComment?post_id=" + post_id;

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
            jsonObject.put("text", text);
            jsonObject.put("employee_id", EMPLOYEE_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest comment = new ObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("PostFeedComment", listener), token, true);

                staticInstance.addToRequestQueue(comment);

            }
        });
    }

    /**
     * Reads a page's feed straight from the Graph API, without the back-end token, and hands the
     * parsed object to iFacebook with isUpdate passed through. A non-null url is used as it is,
     * which lets the caller follow a paging address from an earlier answer; otherwise the first 20
     * entries of fb's feed are asked for. iFacebook also receives error on failure through
     * errorListener.
     */
    public void getFacebookFeed(final boolean isUpdate, String url, String fb, final IFacebook iFacebook) {
        final String finalUrl =
                (url == null) ? "https://graph.facebook.com/" + fb + "/feed?access_token=YOUR_FB_APP_ID|YOUR_FB_APP_SECRET&limit=20&fields=type,name,message,picture,link,from,description,created_time,object_id,source" : url;

        StringRequest faceFeed = new StringRequest(Request.Method.GET, finalUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String res) {
                try {
                    JSONObject response = new JSONObject(res);
                    Timber.w(finalUrl);
                    iFacebook.getFacebookFeed(isUpdate, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener("getFacebookFeed", iFacebook), null);

        faceFeed.setRetryPolicy(policy);
        staticInstance.addToRequestQueue(faceFeed);
    }

    /**
     * Asks the Graph API for fb's profile picture with redirect=false, which returns a JSON
     * description of the picture instead of the image itself.
     */
    public void getFacebookProfilePicture(String fb, final IFacebook iFacebook) {
        String url = "https://graph.facebook.com/" + fb + "/picture?access_token=YOUR_FB_APP_ID|YOUR_FB_APP_SECRET&redirect=false";
        StringRequest faceProfilePicture = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String res) {
                try {
                    final JSONObject response = new JSONObject(res);
                    iFacebook.getFacebookProfilePicture(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, errorListener("getFacebookProfilePicture", iFacebook), null);

        faceProfilePicture.setRetryPolicy(policy);
        staticInstance.addToRequestQueue(faceProfilePicture);
    }

    /**
     * Fetches the source of one post's picture; the index i comes back unchanged with the answer
     * so the caller can match it to its post.
     */
    public void getFacebookPostsPictures(final int i, String objectId, final IFacebook iFacebook) {
        String url = "https://graph.facebook.com/" + objectId + "?access_token=YOUR_FB_APP_ID|YOUR_FB_APP_SECRET&redirect=false&fields=source";

        StringRequest facePostPicture = new StringRequest(Request.Method.GET, url , new Response.Listener<String>() {
            @Override
            public void onResponse(final String res) {
                try {
                    final JSONObject response = new JSONObject(res);
                    iFacebook.saveFacebookPostsPictures(i, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener("getFacebookPostsPictures", iFacebook), null);

        facePostPicture.setRetryPolicy(policy);
        staticInstance.addToRequestQueue(facePostPicture);
    }


    /**
     * Starts an info sync from page 0 for each of seven themes at once, without a listener.
     * Selfies, Parceiros, Informacoes and Contactos ask with thumbnailsOnly false, the other three
     * with true. Each theme's sync does its own token lookup and paging.
     */
    public void getAllInfosFirstTime() {

        final String[] themes = {"Parceiros","Posicoes","Informacoes","Contactos","Selfies","Loja","Live"};
        for (int i = 0; i != themes.length ; i++) {
            final String infoTheme = themes[i];
            if (infoTheme.equalsIgnoreCase("Selfies") || infoTheme.equalsIgnoreCase("Parceiros") || infoTheme.equalsIgnoreCase("Informacoes") || infoTheme.equalsIgnoreCase("Contactos")) {
                getUpdatesAndDeletesInfo("false", infoTheme, 0, RECORDS, null);

            } else {
                getUpdatesAndDeletesInfo("true",infoTheme, 0, RECORDS, null);
            }
        }
    }





    /**
     * Success reports null, a 400 reports the server's "Message" string and other error statuses
     * "error", so callers tell them apart by null. If the JSON cannot be built, the method returns
     * without calling the listener.
     */
    public void postTestimonyEventInfo( final String category, final String username, final String testimony, final String testimony_video_url, final Response.Listener listener) {

        // Body fields are name, testimony, url, user_id (-1 when none) and emp_id; category and
        // language go in the query.
        final JSONObject json = new JSONObject();

        try {
            json.put("name", username);
            json.put("testimony", testimony);
            json.put("url", testimony_video_url);
            json.put("user_id", preferences.getInt("MYUSERID", -1));
            json.put("emp_id", EMPLOYEE_ID);
            Timber.w("empID " + EMPLOYEE_ID);

        } catch (JSONException ex) {
            ex.printStackTrace();

            return;
        }
        Timber.w("JSON " + json);

        String url = "https://backend.example/api/EventInfo/PostTestimony/"+EVENT_ID+"?category=" +
                category +
                "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest postTestimony = new ObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {

                            if (listener != null) {
                                listener.onResponse(null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            String erro = new String(error.networkResponse.data);
                            Timber.e("Erro " + erro);
                            // After a 401, getTokenFromService is started and the listener gets
                            // "error" at once; this request is not resent.
                            if (error.networkResponse.statusCode == 401) {
                                getTokenFromService(null);
                                if (listener != null) {
                                    listener.onResponse("error");
                                }
                            } else if (error.networkResponse.statusCode == 400) {
                                try {
                                    JSONObject jsonError = new JSONObject(erro);

                                    Timber.e("Erro " + erro);

                                    if (listener != null) {
                                        listener.onResponse(jsonError.getString("Message"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                if (listener != null) {
                                    listener.onResponse("error");
                                }

                            }
                        }

                    }
                }, token);
                postTestimony.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postTestimony);

            }
        });
    }

    /**
     * Sends a new password for MYUSERID. Success calls the listener with null; failures are only
     * logged, so the listener hears nothing then.
     */
    public void postNewPassword( final String pass, final Response.Listener listener) {

        final JSONObject json = new JSONObject();

        try {
            json.put("pass", pass);
            json.put("userId", preferences.getInt("MYUSERID", -1));
            json.put("empId", EMPLOYEE_ID);

        } catch (JSONException ex) {
            ex.printStackTrace();

            return;
        }

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest changePassword = new ObjectRequest(Request.Method.POST, "https://backend.example/api/User/ChangePassword", json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {

                            if (listener != null) {
                                listener.onResponse(null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            String erro = new String(error.networkResponse.data);
                            Timber.e("Erro " + erro);

                        }

                    }
                }, token);
                changePassword.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(changePassword);

            }
        });
    }


	/**
	 * Mapping between JSON data and the item associated with the beacon
	 */
	private ItemBeacon getItemBeacon(JSONObject item) throws JSONException
	{
		// Every field is required, and a missing one throws JSONException. UUID is upper-cased so
		// it matches the keys the beacon sync uses for lookups and deletes.
		return new ItemBeacon(item.getString("UUID").toUpperCase()
				, item.getString("NAME")
				, item.getString("MINOR")
				, item.getString("MAJOR")
				, item.getString("OPTION1")
				, item.getString("OPTION2")
				, item.getString("OPTION3")
				, item.getString("OPTION4")
				, item.getString("INFOID")
				, null);
	}

	/**
	 * Mapping between JSON data and the info item
	 */
	private ItemInfo getItemInfo(JSONObject item) throws JSONException
	{
		// Every field here is read with getString, so each key is required and a missing one fails
		// the row. Empty or null values leave the matching field unset, except TITLE, CREATED and
		// THEME, which are stored as they come, the text null included.
		ItemInfo newItem = new ItemInfo();
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		newItem.setTitle(item.getString("TITLE"));
		String desc = item.getString("TEXT_DESCRIPTION");
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);
		String url = item.getString("URL");
		if (!url.equals("") && !url.equals("null"))
			newItem.setUrl(url);
		String created = item.getString("CREATED");
		newItem.setCreated(created);
		String orderValue = item.getString("ORDER_VALUE");
		// ORDER_VALUE must be an integer when set; other text throws NumberFormatException, which
		// the sync callers catch as a failed page.
		if (!orderValue.equals("") && !orderValue.equals("null"))
			newItem.setOrderValue(Integer.parseInt(orderValue));
		String option_1 = item.getString("OPTION_1");
		if (!option_1.equals("") && !option_1.equals("null"))
			newItem.setOption_1(option_1);
		String option_2 = item.getString("OPTION_2");
		if (!option_2.equals("") && !option_2.equals("null"))
			newItem.setOption_2(option_2);
		String option_3 = item.getString("OPTION_3");
		if (!option_3.equals("") && !option_3.equals("null"))
			newItem.setOption_3(option_3);
		String option_4 = item.getString("OPTION_4");
		if (!option_4.equals("") && !option_4.equals("null"))
			newItem.setOption_4(option_4);
		newItem.setTheme(item.getString("THEME"));
		String subcategory = item.getString("SUBCATEGORY");
		if (!subcategory.equals("") && !subcategory.equals("null"))
			newItem.setSubcategory(subcategory);
		String subcategoryId = item.getString("SUBCATEGORY_ID");
		if (!subcategoryId.equals("") && !subcategoryId.equals("null"))
			newItem.setSubcategory_id(subcategoryId);

		String image = item.getString("IMAGES");
		// Images are decoded from Base64 and written under names built from the row id, so an
		// update of the same row overwrites its files in place.
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			String imgLink = "info" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImageLink(imgLink);
		}

		String tag_opc = item.getString("TAG");
		if (!tag_opc.equals("") && !tag_opc.equals("null"))
			newItem.setTag(tag_opc);

		String imageMini = item.getString("IMAGES_MINI");
		if (!imageMini.equals("") && !imageMini.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(imageMini, Base64.DEFAULT);
			String thumbLink = "infoThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setThumbnail(thumbLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Subcategories item
	 */
	private ItemSubcategory getItemSubcategory(JSONObject item) throws JSONException
	{
		// Apart from ROW_ID, every key is optional: a missing key is treated like an empty one,
		// and both leave the field unset.
		ItemSubcategory newItem = new ItemSubcategory();
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String name;
		if (item.has("NAME"))
			name = item.getString("NAME");
		else
			name = "";
		if (!name.equals("") && !name.equals("null"))
			newItem.setName(name);
		String desc;
		if (item.has("DESC"))
			desc = item.getString("DESC");
		else
			desc = "";
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);
		String desc2;
		if (item.has("DESC2"))
			desc2 = item.getString("DESC2");
		else
			desc2 = "";
		if (!desc2.equals("") && !desc2.equals("null"))
			newItem.setDescription2(desc2);
		String keywords;
		if (item.has("KEYWORDS"))
			keywords = item.getString("KEYWORDS");
		else
			keywords = "";
		if (!keywords.equals("") && !keywords.equals("null"))
			newItem.setKeywords(keywords);
		String url;
		if (item.has("LINK"))
			url = item.getString("LINK");
		else
			url = "";
		if (!url.equals("") && !url.equals("null"))
			newItem.setLink(url);
		String theme;
		if (item.has("THEME"))
			theme = item.getString("THEME");
		else
			theme = "";
		if (!theme.equals("") && !theme.equals("null"))
			newItem.setTheme(theme);
		String created;
		if (item.has("CREATED"))
			created = item.getString("CREATED");
		else
			created = "";
		if (!created.equals("") && !created.equals("null"))
			newItem.setCreated(created);

		String image;
		if (item.has("IMAGE"))
			image = item.getString("IMAGE");
		else
			image = "";
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			String imgLink = "subcategory" + id + ".jpg";
			// Written as subcategory plus the row id, replacing any earlier image of that row.
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImageLink(imgLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Trial item
	 */
	private ItemTrial getItemTrial(JSONObject item) throws JSONException
	{
		// Apart from ROW_ID, every key is optional; missing, empty and null all leave the field
		// unset. Images are written as stage, stage2 and stageThumb plus the row id.
		ItemTrial newItem = new ItemTrial();
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String name;
		if (item.has("NAME"))
			name = item.getString("NAME");
		else
			name = "";
		if (!name.equals("") && !name.equals("null"))
			newItem.setName(name);
		String subtitle;
		if (item.has("SUBTITLE"))
			subtitle = item.getString("SUBTITLE");
		else
			subtitle = "";
		if (!subtitle.equals("") && !subtitle.equals("null"))
			newItem.setSubtitle(subtitle);
		String desc;
		if (item.has("DESCRIPTION"))
			desc = item.getString("DESCRIPTION");
		else
			desc = "";
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);
		String htmlDesc;
		if (item.has("HTML_DESCRIPTION"))
			htmlDesc = item.getString("HTML_DESCRIPTION");
		else
			htmlDesc = "";
		if (!htmlDesc.equals("") && !htmlDesc.equals("null"))
			newItem.setHTMLDescription(htmlDesc);
		String url;
		if (item.has("LINK"))
			url = item.getString("LINK");
		else
			url = "";
		if (!url.equals("") && !url.equals("null"))
			newItem.setUrl(url);
		String linkVideo;
		if (item.has("LINK_VIDEO"))
			linkVideo = item.getString("LINK_VIDEO");
		else
			linkVideo = "";
		if (!linkVideo.equals("") && !linkVideo.equals("null"))
			newItem.setLinkVideo(linkVideo);
		String orderValue;
		if (item.has("ORDER_VALUE"))
			orderValue = item.getString("ORDER_VALUE");
		else
			orderValue = "";
		if (!orderValue.equals("") && !orderValue.equals("null"))
			newItem.setOrderValue(Integer.parseInt(orderValue));
		String option_1;
		if (item.has("OPTION_1"))
			option_1 = item.getString("OPTION_1");
		else
			option_1 = "";
		if (!option_1.equals("") && !option_1.equals("null"))
			newItem.setOption_1(option_1);
		String option_2;
		if (item.has("OPTION_2"))
			option_2 = item.getString("OPTION_2");
		else
			option_2 = "";
		if (!option_2.equals("") && !option_2.equals("null"))
			newItem.setOption_2(option_2);
		String tag;
		if (item.has("TAG"))
			tag = item.getString("TAG");
		else
			tag = "";
		if (!tag.equals("") && !tag.equals("null"))
			newItem.setTag(tag);

		// Image
		String image;
		if (item.has("IMAGE"))
			image = item.getString("IMAGE");
		else
			image = "";
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			String imgLink = "stage" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImage(imgLink);
		}
		String image2;
		if (item.has("IMAGE_2"))
			image2 = item.getString("IMAGE_2");
		else
			image2 = "";
		if (!image2.equals("") && !image2.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image2, Base64.DEFAULT);
			String imgLink = "stage2" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImage2(imgLink);
		}
		String imageThumb;
		if (item.has("IMAGE_THUMB"))
			imageThumb = item.getString("IMAGE_THUMB");
		else
			imageThumb = "";
		if (!imageThumb.equals("") && !imageThumb.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(imageThumb, Base64.DEFAULT);
			String thumbLink = "stageThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setThumbnail(thumbLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Registered User item
	 */
	private ItemRegisteredUser getItemRegisteredUser(JSONObject item) throws JSONException
	{
		// Apart from ROW_ID every key is optional. The image and thumbnail are written as
		// registeredUser and registeredUserThumb plus the row id; getImageRegisteredUserById
		// writes the first of these names too.
		ItemRegisteredUser newItem = new ItemRegisteredUser();
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String name;
		if (item.has("NAME"))
			name = item.getString("NAME");
		else
			name = "";
		if (!name.equals("") && !name.equals("null"))
			newItem.setName(name);
		String dorsal;
		if (item.has("DORSAL"))
			dorsal = item.getString("DORSAL");
		else
			dorsal = "";
		if (!dorsal.equals("") && !dorsal.equals("null"))
			newItem.setDorsal(dorsal);
		String frontal;
		if (item.has("FRONTAL"))
			frontal = item.getString("FRONTAL");
		else
			frontal = "";
		if (!frontal.equals("") && !frontal.equals("null"))
			newItem.setFrontal(frontal);
		String countryId;
		if (item.has("COUNTRY_ID"))
			countryId = item.getString("COUNTRY_ID");
		else
			countryId = "";
		if (!countryId.equals("") && !countryId.equals("null"))
			newItem.setCountryId(countryId);
		String country;
		if (item.has("COUNTRY"))
			country = item.getString("COUNTRY");
		else
			country = "";
		if (!country.equals("") && !country.equals("null"))
			newItem.setCountry(country);
		String teamId;
		if (item.has("TEAM_ID"))
			teamId = item.getString("TEAM_ID");
		else
			teamId = "";
		if (!teamId.equals("") && !teamId.equals("null"))
			newItem.setTeamId(teamId);
		String team;
		if (item.has("TEAM"))
			team = item.getString("TEAM");
		else
			team = "";
		if (!team.equals("") && !team.equals("null"))
			newItem.setTeam(team);

		String desc;
		if (item.has("DESCRIPTION"))
			desc = item.getString("DESCRIPTION");
		else
			desc = "";
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);
		String option_1;
		if (item.has("OPTION_1"))
			option_1 = item.getString("OPTION_1");
		else
			option_1 = "";
		if (!option_1.equals("") && !option_1.equals("null"))
			newItem.setOption1(option_1);
		String option_2;
		if (item.has("OPTION_2"))
			option_2 = item.getString("OPTION_2");
		else
			option_2 = "";
		if (!option_2.equals("") && !option_2.equals("null"))
			newItem.setOption2(option_2);
		String option3;
		if (item.has("OPTION_3"))
			option3 = item.getString("OPTION_3");
		else
			option3 = "";
		if (!option3.equals("") && !option3.equals("null"))
			newItem.setOption3(option3);

		String image;
		if (item.has("IMAGE"))
			image = item.getString("IMAGE");
		else
			image = "";
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			String imgLink = "registeredUser" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImage(imgLink);
		}
		String imageThumb;
		if (item.has("IMAGE_THUMB"))
			imageThumb = item.getString("IMAGE_THUMB");
		else
			imageThumb = "";
		if (!imageThumb.equals("") && !imageThumb.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(imageThumb, Base64.DEFAULT);
			String thumbLink = "registeredUserThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setImageThumb(thumbLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Ranking item
	 */
	private ItemRanking getItemRanking(JSONObject item) throws JSONException
	{
		// Apart from ROW_ID every key is optional. PARTICIPANT_NAME and PARTICIPANT_ID fill the
		// classified fields, and CLASSIFICATION must be an integer when set, so 3 stores rank 3.
		ItemRanking newItem = new ItemRanking();
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String categoryName;
		if (item.has("CATEGORY_NAME"))
			categoryName = item.getString("CATEGORY_NAME");
		else
			categoryName = "";
		if (!categoryName.equals("") && !categoryName.equals("null"))
			newItem.setCategoryName(categoryName);
		String categoryId;
		if (item.has("CATEGORY_ID"))
			categoryId = item.getString("CATEGORY_ID");
		else
			categoryId = "";
		if (!categoryId.equals("") && !categoryId.equals("null"))
			newItem.setCategoryId(categoryId);
		String trialId;
		if (item.has("TRIAL_ID"))
			trialId = item.getString("TRIAL_ID");
		else
			trialId = "";
		if (!trialId.equals("") && !trialId.equals("null"))
			newItem.setTrialId(trialId);
		String trialName;
		if (item.has("TRIAL_NAME"))
			trialName = item.getString("TRIAL_NAME");
		else
			trialName = "";
		if (!trialName.equals("") && !trialName.equals("null"))
			newItem.setTrialName(trialName);
		String type;
		if (item.has("TYPE"))
			type = item.getString("TYPE");
		else
			type = "";
		if (!type.equals("") && !type.equals("null"))
			newItem.setType(type);
		String classified;
		if (item.has("PARTICIPANT_NAME"))
			classified = item.getString("PARTICIPANT_NAME");
		else
			classified = "";
		if (!classified.equals("") && !classified.equals("null"))
			newItem.setClassified(classified);
		String classifiedId;
		if (item.has("PARTICIPANT_ID"))
			classifiedId = item.getString("PARTICIPANT_ID");
		else
			classifiedId = "";
		if (!classifiedId.equals("") && !classifiedId.equals("null"))
			newItem.setClassifiedId(classifiedId);
		String rank;
		if (item.has("CLASSIFICATION"))
			rank = item.getString("CLASSIFICATION");
		else
			rank = "";
		if (!rank.equals("") && !rank.equals("null"))
			newItem.setRank(Integer.parseInt(rank));
		String time;
		if (item.has("TIME"))
			time = item.getString("TIME");
		else
			time = "";
		if (!time.equals("") && !time.equals("null"))
			newItem.setTime(time);
		String progress;
		if (item.has("PROGRESS"))
			progress = item.getString("PROGRESS");
		else
			progress = "";
		if (!progress.equals("") && !progress.equals("null"))
			newItem.setProgress(progress);
		String date;
		if (item.has("CLASSIFICATION_DATE"))
			date = item.getString("CLASSIFICATION_DATE");
		else
			date = "";
		if (!date.equals("") && !date.equals("null"))
			newItem.setDate(date);
		String option;
		if (item.has("OPTIONS"))
			option = item.getString("OPTIONS");
		else
			option = "";
		if (!option.equals("") && !option.equals("null"))
			newItem.setOption(option);
		String teamName;
		if (item.has("TEAM_NAME"))
			teamName = item.getString("TEAM_NAME");
		else
			teamName = "";
		if (!teamName.equals("") && !teamName.equals("null"))
			newItem.setTeamName(teamName);

		String imageThumb;
		if (item.has("IMAGE_THUMB"))
			imageThumb = item.getString("IMAGE_THUMB");
		else
			imageThumb = "";
		if (!imageThumb.equals("") && !imageThumb.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(imageThumb, Base64.DEFAULT);
			String thumbLink = "rankingThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setThumbnail(thumbLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Team item
	 */
	private ItemTeam getItemTeam(JSONObject item) throws JSONException
	{
		// Apart from ROW_ID every key is optional; images are written as team and teamThumb plus
		// the row id.
		ItemTeam newItem = new ItemTeam();
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String name;
		if (item.has("NAME"))
			name = item.getString("NAME");
		else
			name = "";
		if (!name.equals("") && !name.equals("null"))
			newItem.setName(name);
		String countryId;
		if (item.has("COUNTRY_ID"))
			countryId = item.getString("COUNTRY_ID");
		else
			countryId = "";
		if (!countryId.equals("") && !countryId.equals("null"))
			newItem.setCountryId(countryId);
		String country;
		if (item.has("COUNTRY"))
			country = item.getString("COUNTRY");
		else
			country = "";
		if (!country.equals("") && !country.equals("null"))
			newItem.setCountry(country);

		String desc;
		if (item.has("DESCRIPTION"))
			desc = item.getString("DESCRIPTION");
		else
			desc = "";
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);

		String url;
		if (item.has("LINK"))
			url = item.getString("LINK");
		else
			url = "";
		if (!url.equals("") && !url.equals("null"))
			newItem.setUrl(url);

		String orderValue;
		if (item.has("ORDER_VALUE"))
			orderValue = item.getString("ORDER_VALUE");
		else
			orderValue = "";
		if (!orderValue.equals("") && !orderValue.equals("null"))
			newItem.setOrderValue(Integer.parseInt(orderValue));
		String option_1;
		if (item.has("OPTION_1"))
			option_1 = item.getString("OPTION_1");
		else
			option_1 = "";
		if (!option_1.equals("") && !option_1.equals("null"))
			newItem.setOption_1(option_1);
		String option_2;
		if (item.has("OPTION_2"))
			option_2 = item.getString("OPTION_2");
		else
			option_2 = "";
		if (!option_2.equals("") && !option_2.equals("null"))
			newItem.setOption_2(option_2);
		String tag;
		if (item.has("TAG"))
			tag = item.getString("TAG");
		else
			tag = "";
		if (!tag.equals("") && !tag.equals("null"))
			newItem.setTag(tag);

		String image;
		if (item.has("IMAGE"))
			image = item.getString("IMAGE");
		else
			image = "";
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			String imgLink = "team" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImage(imgLink);
		}
		String imageThumb;
		if (item.has("IMAGE_THUMB"))
			imageThumb = item.getString("IMAGE_THUMB");
		else
			imageThumb = "";
		if (!imageThumb.equals("") && !imageThumb.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(imageThumb, Base64.DEFAULT);
			String thumbLink = "teamThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setThumbnail(thumbLink);
		}

		return newItem;
	}


    // getting item from json
    private ItemCategory getItemCategory(JSONObject item) throws JSONException {
        // Apart from ROW_ID every key is optional; the trials list on the same row is read by the
        // caller, not here.
        ItemCategory newItem = new ItemCategory();
        String id = item.getString("ROW_ID");
        if(!id.equals("") && !id.equals("null"))
           newItem.setId(id);
        String name = "";
        if (item.has("NAME")) {
           name = item.getString("NAME");
        }

        if(!name.equals("") && !name.equals("null"))
            newItem.setName(name);

        String desc = "";
        if (item.has("DESCRIPTION")) {
            desc = item.getString("DESCRIPTION");
        }
        if(!desc.equals("") && !desc.equals("null"))
            newItem.setDescription(desc);

        String orderValue = "";
        if (item.has("ORDER_VALUE")) {
            orderValue = item.getString("ORDER_VALUE");
        }
        if(!orderValue.equals("") && !orderValue.equals("null"))
            newItem.setOrderValue(Integer.parseInt(orderValue));

        String  option_1 = "";
        if (item.has("OPTION_1")) {
            option_1 = item.getString("OPTION_1");
        }
        if(!option_1.equals("") && !option_1.equals("null"))
            newItem.setOption_1(option_1);

        String  option_2 = "";
        if (item.has("OPTION_2")) {
            option_2 = item.getString("OPTION_2");
        }
        if(!option_2.equals("") && !option_2.equals("null"))
            newItem.setOption_2(option_2);

        String tag = "";
        if (item.has("TAG")) {
            tag = item.getString("TAG");
        }
        if(!tag.equals("") && !tag.equals("null"))
            newItem.setTag(tag);

        String image = "";
        if (item.has("IMAGE")) {
            image = item.getString("IMAGE");
        }
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink = "category" + id + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImage(imgLink);
        }
        String imageThumb = "";
        if (item.has("IMAGE_THUMB")) {
            imageThumb = item.getString("IMAGE_THUMB");
        }
        if(!imageThumb.equals("") && !imageThumb.equals("null")) {
            byte[] bte = Base64.decode(imageThumb,Base64.DEFAULT);
            String thumbLink = "categoryThumb" + id + ".jpg";
            saveImageBytesOnSDCard(bte,thumbLink);
            newItem.setThumbnail(thumbLink);
        }

        return newItem;
    }


    // getting item from json
    private ItemCategoryTrialRel getItemCategoryTrialRel(String categoryId, String categoryName,JSONObject item) throws JSONException {
        // Category id and name come from the parent category; TRIAL_ID, NAME_TRIAL and ORDER_VALUE
        // are required on each trial entry.
        ItemCategoryTrialRel newItem = new ItemCategoryTrialRel();

        newItem.setCategoryId(categoryId);
        newItem.setCategoryName(categoryName);

        String trialId = item.getString("TRIAL_ID");
        if(!trialId.equals("") && !trialId.equals("null"))
            newItem.setTrialId(trialId);

        String trialName = item.getString("NAME_TRIAL");
        if(!trialName.equals("") && !trialName.equals("null"))
            newItem.setTrialName(trialName);

        String orderValue = item.getString("ORDER_VALUE");
        if(!orderValue.equals("") && !orderValue.equals("null"))
            newItem.setOrderValue(Integer.parseInt(orderValue));


        return newItem;
    }



    // getting item from json
    private ItemCountry getItemCountry(JSONObject item) throws JSONException {
        // ROW_ID, NAME and IMAGE_THUMB are required; IMAGE is optional.
        ItemCountry newItem = new ItemCountry();


        String id = item.getString("ROW_ID");
        if(!id.equals("") && !id.equals("null"))
            newItem.setId(id);

        String name = item.getString("NAME");
        if(!name.equals("") && !name.equals("null"))
            newItem.setName(name);

        String image = "";
        if (item.has("IMAGE")) {
            image = item.getString("IMAGE");
        }
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink = "country" + id + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImage(imgLink);
        }
        String imageMini = item.getString("IMAGE_THUMB");
        if(!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] bte = Base64.decode(imageMini, Base64.DEFAULT);
            String thumbLink = "countryThumb" + id + ".jpg";
            saveImageBytesOnSDCard(bte,thumbLink);
            newItem.setThumbnail(thumbLink);
        }

        return newItem;
    }






    // getting item from json
    private ItemFile360 getItemFile360(JSONObject item) throws JSONException {
        // Every field except IMAGE is required, and TAG must be an integer when set. IMAGE fills
        // the thumbnail, written as file360Thumb plus the row id.
        ItemFile360 newItem = new ItemFile360();

        String id = item.getString("ROW_ID");
        if(!id.equals("") && !id.equals("null"))
            newItem.setId(id);

        String name = item.getString("NAME");
        if(!name.equals("") && !name.equals("null"))
            newItem.setName(name);

        String extension = item.getString("EXTENSION");
        if(!extension.equals("") && !extension.equals("null"))
            newItem.setExtension(extension);

        String url = item.getString("LINK");
        if(!url.equals("") && !url.equals("null"))
            newItem.setUrl(url);

        String location_opc = item.getString("LOCATION");
        if(!location_opc.equals("") && !location_opc.equals("null"))
            newItem.setLocation_opc(location_opc);

        String title_opc = item.getString("TITLE");
        if(!title_opc.equals("") && !title_opc.equals("null"))
            newItem.setTitle_opc(title_opc);

        String type = item.getString("TYPE");
        if(!type.equals("") && !type.equals("null"))
            newItem.setType(type);

        String tag_opc = item.getString("TAG");
        if(!tag_opc.equals("") && !tag_opc.equals("null"))
            newItem.setTag_opc(Integer.parseInt(tag_opc));

        String description_opc_1 = item.getString("DESCRIPTION_2");
        if(!description_opc_1.equals("") && !description_opc_1.equals("null"))
            newItem.setDescricao_opc_1(description_opc_1);

        String description_opc_2 = item.getString("DESCRIPTION_3");
        if(!description_opc_2.equals("") && !description_opc_2.equals("null"))
            newItem.setDescricao_opc_2(description_opc_2);

        String image = "";
        if (item.has("IMAGE")) {
            image = item.getString("IMAGE");
        }

        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String thumbLink = "file360Thumb" + id + ".jpg";
            saveImageBytesOnSDCard(bte,thumbLink);
            newItem.setThumbnail_opc(thumbLink);
        }
        return newItem;
    }


    // getting item from json
    private ItemPoint getItemPoint(JSONObject item) throws JSONException {
        // Reads the counter used to name images decoded from IMAGE_THUMB.
        int countInfo = preferences.getInt("COUNT_INFO", 0);

        ItemPoint newItem = new ItemPoint();
        String id = item.getString("ROW_ID");
        // Core fields are required and stored as they come, the text null included; only
        // DESCRIPTION is checked for empty or null.
        String latitude = item.getString("LATITUDE");
        String longitude = item.getString("LONGITUDE");
        String title = item.getString("NOME");
        String description = item.getString("DESCRIPTION");
        String theme = item.getString("THEME_ID");
        String tag_opc = item.getString("TAG");
        String optional_1 = item.getString("OPTION_1");
        String optional_2 = item.getString("OPTION_2");
        String optional_3 = item.getString("OPTION_3");
        String optional_4 = item.getString("OPTION_4");


        if (item.has("IMAGE")) {
            String thumbnail = item.getString("IMAGE");
            if(!thumbnail.equals("") && !thumbnail.equals("null")) {
                byte[] bte = Base64.decode(thumbnail, Base64.DEFAULT);
                Calendar cal = Calendar.getInstance();
                // Named with the current time in milliseconds before the id, so each decode writes
                // a new file and the stored link changes every time the point is synced.
                String imgLink = "pointthumbnail" + cal.getTimeInMillis() + id + ".jpg";
                saveImageBytesOnSDCard(bte, imgLink);
                newItem.setThumbnail(imgLink);
            }

        }



        newItem.setLatitude(latitude);
        newItem.setLongitude(longitude);
        newItem.setTheme(theme);
        newItem.setTitle(title);
        newItem.setId(id);
        newItem.setTag_opc(tag_opc);
        newItem.setOptional_1(optional_1);
        newItem.setOptional_2(optional_2);
        newItem.setOptional_3(optional_3);
        newItem.setOptional_4(optional_4);
        if(!description.equals("") && !description.equals("null"))
            newItem.setDescricao(description);



        String image = item.getString("IMAGE_THUMB");
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            // Named from a running counter, not from the id. Example: with COUNT_INFO at 4 the
            // image goes to point4.jpg and the counter becomes 5. The counter is stored with apply
            // before the file is written.
            String imgLink = "point" + countInfo + ".jpg";
            countInfo++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("COUNT_INFO", countInfo);
            editor.apply();
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImageLink(imgLink);
        }




        // The detail fields are read only when IMAGE_DETAIL is present, and then LINK,
        // DESCRIPTION_2 to DESCRIPTION_4, LOCATION and TITLE are all required.
        if (item.has("IMAGE_DETAIL")) {
            String url = item.getString("LINK");
            String descricao_opc_1 = item.getString("DESCRIPTION_2");
            String descricao_opc_2 = item.getString("DESCRIPTION_3");
            String descricao_opc_3 = item.getString("DESCRIPTION_4");
            String location_opc = item.getString("LOCATION");
            String title_opc = item.getString("TITLE");

            newItem.setUrl(url);
            newItem.setDescricao_opc_1(descricao_opc_1);
            newItem.setDescricao_opc_2(descricao_opc_2);
            newItem.setDescricao_opc_3(descricao_opc_3);
            newItem.setLocation_opc(location_opc);
            newItem.setTitle_opc(title_opc);

            String image_detail = item.getString("IMAGE_DETAIL");
            if(!image_detail.equals("") && !image_detail.equals("null")) {
                byte[] bte = Base64.decode(image_detail, Base64.DEFAULT);
                // The detail image is named by id, so it is overwritten in place on the next sync.
                String imgLink = "pointdetail" + id + ".jpg";
                saveImageBytesOnSDCard(bte, imgLink);
                newItem.setImageLinkOpc(imgLink);
            }
        }

        return newItem;
    }

    /**
     * Maps a news row for the list: required text fields are stored as they come, and only the
     * thumbnail is decoded, with newsDefault.jpg as the link when it is empty or null.
     */
    private ItemNew getItemNewWithoutImage(JSONObject item) throws JSONException {
        ItemNew newItem = new ItemNew();

        String newId = item.getString("ROW_ID");
        newItem.setId(newId);

        newItem.setTitle(item.getString("TITLE"));
        newItem.setSubtitle(item.getString("SUB_TITLE"));
        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
        newItem.setUrl(item.getString("URL"));
        newItem.setCreated(item.getString("CREATED"));

        String imageMini = item.getString("IMAGES_MINI");
        if(!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] bte = Base64.decode(imageMini,Base64.DEFAULT);
            String imgLink = "newsThumb" + newId + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setThumbnail(imgLink);
        }else{
            newItem.setThumbnail("newsDefault.jpg");
        }
        return newItem;
    }



    /**
     * Full mapping of a news row: large image and thumbnail are both decoded, each falling back to
     * newsDefault.jpg. The thumbnail name matches the one the list mapper writes, so it overwrites
     * that file.
     */
    private ItemNew getItemNew(JSONObject item) throws JSONException {
        ItemNew newItem = new ItemNew();

        String newId = item.getString("ROW_ID");
        newItem.setId(newId);

        newItem.setTitle(item.getString("TITLE"));
        newItem.setSubtitle(item.getString("SUB_TITLE"));
        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
        newItem.setUrl(item.getString("URL"));
        newItem.setCreated(item.getString("CREATED"));


        String image = item.getString("IMAGES");
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink = "news" + newId + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImagelink(imgLink);
        }else{
            newItem.setImagelink("newsDefault.jpg");
        }
        String imageMini = item.getString("IMAGES_MINI");
        if(!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] bte = Base64.decode(imageMini,Base64.DEFAULT);
            String imgLink = "newsThumb" + newId + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setThumbnail(imgLink);
        }else{
            newItem.setThumbnail("newsDefault.jpg");
        }

        return newItem;
    }

    /**
     * Maps an agenda row. DATA is parsed in UTC and split into a day and an HH:mm time in the
     * device zone; for example T10:30:00 becomes 11:30 on a device one hour ahead of UTC, and the
     * day can shift near midnight. Text fields are required and stored as they come.
     */
    private ItemCalendar getItemCalendar(JSONObject item) throws JSONException, ParseException {
        ItemCalendar newItem = new ItemCalendar();


        String id = item.getString("ROW_ID");
        // Leaves the shared dateFormat in UTC for every later user.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date data = dateFormat.parse(item.getString("DATA"));

        newItem.setTitle(item.getString("TITLE"));
        newItem.setId(id);

        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
        newItem.setTag(item.getString("TAG"));
        newItem.setData(dayFormat.format(data));
        newItem.setTime(hourFormat.format(data));

        newItem.setLocalDetail(item.getString("LOCAL"));

        newItem.setDescriptionDetail(item.getString("DESCRIPTION_2"));
        newItem.setLinkDetail(item.getString("LINK"));

        String image = item.getString("IMAGE");
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink = "agenda" + id + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImageDetail(imgLink);
        }

        // the thumbnail may come as IMAGES_THUMB or as IMAGE_THUMB
        String thumbnail = "";
        if (item.has("IMAGES_THUMB")) {
            thumbnail = item.getString("IMAGES_THUMB");
        }
        // Falls back only when IMAGES_THUMB is absent or empty; the text null in IMAGES_THUMB does
        // not fall back and leaves no thumbnail.
        if(thumbnail.equals("")) {
            if (item.has("IMAGE_THUMB")) {
                thumbnail = item.getString("IMAGE_THUMB");
            }
        }

        if(!thumbnail.equals("") && !thumbnail.equals("null")) {
            byte[] bte = Base64.decode(thumbnail,Base64.DEFAULT);
            String imgLink = "agendathumb" + id + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setThumbnail(imgLink);
        }

        return newItem;
    }


    /**
     * Maps a publicity row. DATA_INI and DATA_FIM are parsed with the shared dateFormat and stored
     * through dateAndTimeFormat, so once dateFormat is in UTC a start of T10:00:00 is stored in
     * the device's local time. ACTIVE and PUB_TYPE count only the text true; any other value gives
     * inactive and Banner.
     */
    private ItemPublicity getItemPublicity(JSONObject item) throws JSONException, ParseException {
        ItemPublicity pubItem = new ItemPublicity();

        String pubId = item.getString("ROW_ID");
        pubItem.setId(pubId);

        pubItem.setUrl(item.getString("URL"));
        pubItem.setWeight(item.getString("PUB_WEIGHT"));
        // PUB_ORDER and PUB_AUTOCLOSE must be integers; other text throws NumberFormatException,
        // which the sync's catch counts as a failed page.
        pubItem.setOrder(Integer.parseInt(item.getString("PUB_ORDER")));

        if(item.getString("DATA_INI") != null && !item.getString("DATA_INI").equals("null") && !item.getString("DATA_INI").equals("")) {
            Date data_inicio = dateFormat.parse(item.getString("DATA_INI"));
            pubItem.setBeginDate(dateAndTimeFormat.format(data_inicio));
        }
        if(item.getString("DATA_FIM") != null && !item.getString("DATA_FIM").equals("null") && !item.getString("DATA_FIM").equals("")) {
            Date data_fim = dateFormat.parse(item.getString("DATA_FIM"));
            pubItem.setEndDate(dateAndTimeFormat.format(data_fim));
        }

        if(item.getString("ACTIVE") != null && item.getString("ACTIVE").equals("true")) {
            pubItem.setActive("active");
        }
        else{
            pubItem.setActive("inactive");
        }

        if(item.getString("PUB_TYPE") != null && item.getString("PUB_TYPE").equals("true"))
            pubItem.setType("Interstitial");
        else
            pubItem.setType("Banner");

        pubItem.setAutoClose(Integer.parseInt(item.getString("PUB_AUTOCLOSE")));

        String image = item.getString("IMAGES");
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink;
            // Banner and interstitial images are kept under different prefixes with the same row
            // id.
            if(item.getString("PUB_TYPE") != null && item.getString("PUB_TYPE").equals("true")) {
                imgLink = "Interstitial" + pubId + ".jpg";
            }
            else {
                imgLink = "Banner" + pubId + ".jpg";
            }
            saveImageBytesOnSDCard(bte,imgLink);
            pubItem.setImagelink(imgLink);
        }else{
            pubItem.setImagelink("newsDefault.jpg");
        }

        return pubItem;
    }


    /**
     * Builds the error handler most requests share. When the server answered, it logs the status,
     * body and header values, and a 401 starts a fresh token fetch; the failed request is not
     * resent. In every case the listener, if given, then receives the text error.
     */
    private Response.ErrorListener errorListener(final String method, final Response.Listener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse != null) {
                    Timber.e(method +" error status code: " + error.networkResponse.statusCode);
                    try {
                        // The error body is decoded as UTF-8.
                        String stringData = new String(error.networkResponse.data, "UTF-8");
                        Timber.e(  "error data: " + stringData);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> headers = error.networkResponse.headers;

                    Collection<String> values = headers.values();
                    for (String value: values) {

                        Timber.e(  method + " error: " + value );

                    }

                    Timber.e( "ERROR: " + error.getMessage());
                    // unauthorized: ask for a new token
                    if(error.networkResponse.statusCode == 401)
                        getTokenFromService(null);
                }
                Timber.e(  method + " error status deu null" );
                if(listener != null)
                    listener.onResponse("error");
            }
        };
    }


    /**
     * Writes the bytes into the app's internal files directory under the given name, replacing any
     * file of that name. A failed write is only printed, and the callers set the link to the file
     * afterwards anyway.
     */
    public void saveImageBytesOnSDCard(byte[] buffer,String Filename){
        try {
            File outFile = new File(context.getFilesDir(),Filename);
            OutputStream out = new FileOutputStream(outFile);
            out.write(buffer);
            out.flush();
            out.close();

        } catch (IOException e) {

            e.printStackTrace();
        }
    }


    /**
     * Parses with the shared dateFormat, so the zone is UTC once any method has set it and the
     * device zone before that; trailing text such as milliseconds is ignored.
     */
    public Date formatMyDate(String date) throws ParseException {
        return dateFormat.parse(date);
    }

    /**
     * Epoch milliseconds to HH:mm in the device zone.
     */
    public String formatMyHour(long hour){

        return hourFormat.format(new Date(hour));
    }

    /**
     * Compares the full class name against the services getRunningServices reports; on API 26 and
     * later that list holds only the app's own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
