package pt.aldalor.thesam.services;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemCalendar;
import pt.aldalor.thesam.bd.ItemNew;
import pt.aldalor.thesam.services.object_requests.ArrayRequest;
import pt.aldalor.thesam.services.object_requests.ObjectRequest;
import pt.aldalor.thesam.services.object_requests.TokenRequest;

import timber.log.Timber;

/**
 * Wraps the backend and Graph API endpoints. Every backend call first gets a bearer token through
 * getToken, then queues a Volley request on the App request queue.
 */
public class BackOffice {

    private static final String URL_FACEBOOK = "https://graph.facebook.com/";
    private static final String SERVICE_URL = "https://events-api.example/api/";

    public static final int FIRST_PAGE = 0;
    public static final int RECORDS = 20;
    public static final int POST_INFO_AVALIACAO_ID = 2739;
    /**
     * Not final. Every event-scoped URL and the posted device code use the value current at call
     * time.
     */
    public static int EVENT_ID = 2108;
    private static final int EMPLOYEE_ID = 2239;
    private static final int POST_INFO_CATEGORY_ID = 1111;

    private static final String PUB_DATA = "pubData";
    private static final String NEWS_DATA = "newsData";
    private static final String AGENDA_DATA = "agendaData";
    private static final String CLASSIFICATIONS = "classificationsData";
    private static final String CLASSIFICATION_TEAMS = "teamsData";
    private static final String CLASSIFICATION_TRIALS = "trialsData";
    private static final String CLASSIFICATION_REGISTERED_USERS = "registeredUsersData";
    private static final String CLASSIFICATION_COUNTRIES = "countrisData";
    private static final String CLASSIFICATION_CATEGORY = "categoriesData";
    private static final String POINTS_DATA = "pointsData";
    private static final String BEACON_DATA = "beaconData";
    /**
     * Default sync date when nothing is stored yet, so the first sync asks for all changes since
     * this date.
     */
    public static final String OLDER_DATE = "2004-02-11T00:00:00.000Z";
    private static final String PLATFORM = "android";

    private static boolean FLAG = false;
    /**
     * Built once when the class loads, so it always reads "?admin=false". Changing FLAG later does
     * not change this string.
     */
    static final String ADMIN = "?admin=" + FLAG;

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must only be used by one
     * thread at a time.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Every request in this class uses this one policy: a 5000 ms socket timeout, up to 3 retries
     * and Volley's default backoff multiplier.
     */
    private int socketTimeout = 5000; // 5 seconds
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
            3,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    private Context context;
    private SharedPreferences preferences;
    private BDHelper db;
    private App staticInstance;

    /**
     * The context is kept for the content resolver and string resources. Preferences and the
     * database come from the app-wide singletons, not from this context.
     */
    public BackOffice(Context context) {
        this.context = context;
        this.preferences = App.getInstance().getPreferences();
        this.db = BDHelper.getHelper();
        staticInstance = App.getInstance();

    }

    /**
     * Reuses the cached token only while the current time is strictly before the stored expiry and
     * a token exists. The expiry defaults to 0, so the first call always goes to the service.
     */
    public void getToken(final Response.Listener listener) {
        long date = preferences.getLong("MYTOKENDATE", 0);
        String token = preferences.getString("MYTOKEN", null);
        if (System.currentTimeMillis() < date && token != null) {
            if (listener != null) {
                listener.onResponse(token);
            }
        } else {
            getTokenFromService(listener);
        }
    }

    /**
     * On success, caches the token and hands it to the listener. If the body cannot be parsed, the
     * listener is never called.
     */
    private void getTokenFromService(final Response.Listener listener) {
        String url = "https://events-api.example/token";
        TokenRequest tr = new TokenRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject tokenJasonObj = new JSONObject(response);
                    String token = tokenJasonObj.getString("access_token");
                    long currentTime = System.currentTimeMillis();
                    // The expiry is 30 minutes ahead: 1000 * 30 * 60 = 1,800,000 ms.
                    long hourExpire = currentTime + (1000 * 30 * 60);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("MYTOKEN", token);
                    editor.putLong("MYTOKENDATE", hourExpire);
                    editor.apply();
                    if (listener != null) {
                        listener.onResponse(token);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, errorListener("getToken", listener));
        // If the token service fails, the caller's listener goes to errorListener, so token
        // failures reach the same callback as the data request.
        tr.setRetryPolicy(policy);
        // Add the request to the RequestQueue.
        staticInstance.addToRequestQueue(tr);
    }

    /**
     * News methods
     **/

    public void getUpdatesAndDeletesNewsByPage(final int page, int records, final Response.Listener listener) {

        String date = preferences.getString(NEWS_DATA, OLDER_DATE);
        final String url = SERVICE_URL + "News/GetUpdatesAndDeletes/" + EVENT_ID + "?date=" + date + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest newsUpdateByDate = new ObjectRequest(Request.Method.GET,
                        url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    JSONObject item;
                                    Log.e("noticias updates",response.toString(4));

                                    // Deletes are applied before updates, so a row that is deleted
                                    // and then re-sent in the same page ends up present.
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
                                            ItemNew newItem = getItemNewWithoutImage(item);
                                            db.createOrUpdateItemNew(newItem);
                                            // Overwriting entries with null keeps the array
                                            // length, so the page-size check below still sees the
                                            // original count.
                                            updates.put(i, null);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // A page with RECORDS (20) or more updates counts as full, so
                                    // the next page is fetched. A page with 19 or fewer ends the
                                    // pass. Later pages always request RECORDS rows, whatever the
                                    // first call asked for.
                                    if (response.getJSONArray("updates").length() >= RECORDS) {
                                        getUpdatesAndDeletesNewsByPage(page + 1, RECORDS, listener);
                                    } else {
                                        // getString returns the text "null" for a JSON null. That
                                        // value is skipped, so the previous sync date and flags
                                        // are kept.
                                        String agendaNewDate = response.getString("date");
                                        if(agendaNewDate!=null&&!agendaNewDate.equals("null")) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean("getNews", true);
                                            editor.putBoolean("botaoNews",false);
                                            // Saving the date only after the last page means an
                                            // interrupted pass restarts from the old date on the
                                            // next call.
                                            editor.putString(NEWS_DATA, agendaNewDate);
                                            editor.apply();
                                        }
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
     * Reports the feed page to the listener. An empty array is passed on as null, so callers can
     * tell there are no more rows.
     */
    public void getFeedByEvent(final int rowNum, int records, String date, final Response.Listener listener) {
        final String url = SERVICE_URL + "Feed/FeedByEvent/" + EVENT_ID + "?date=" + date + "&last=" + rowNum + "&records=" + records;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                Log.e("FEED", "URL " + url);
                ArrayRequest newsUpdateByDate = new ArrayRequest(url, new Response.Listener<JSONArray>() {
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
                staticInstance.addToRequestQueue(newsUpdateByDate);
            }
        });
    }


    /**
     * Posts this device's registration id only when it is not already among the user's codes. The
     * listener gets "" once the check is done. A null response calls neither postCode nor the
     * listener.
     */
    public void getCodesByUser(int userId, final Response.Listener listener) {

        final String url = SERVICE_URL + "Code/GetCodesByUser/" + userId + "?platform=" + PLATFORM;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ArrayRequest listOfRegistrationIds = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        String registrationId = preferences.getString("registration_id", null);
                        boolean putCode = false;
                        if (response != null) {
                            for (int i = 0; i != response.length(); i++) {
                                try {
                                    if (registrationId.equals(response.getJSONObject(i).getString("CODE"))) {
                                        putCode = true;
                                        break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!putCode) {
                                postCode(preferences.getString("registration_id", null));
                            }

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
     * Stores the registration id in preferences before sending, so later checks compare against it
     * even if the post fails.
     */
    public void postCode(final String registrationId) {
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                final JSONObject user = new JSONObject();
                preferences.edit().putString("registration_id", registrationId).apply();
                try {
                    int userId = preferences.getInt("MYUSERID", 0);
                    // A stored user id of 0 means no user, so USER_ID is left out of the body.
                    if (userId != 0) {
                        user.put("USER_ID", userId);
                    }
                    user.put("EVENT_ID", EVENT_ID);
                    user.put("CODE", registrationId);
                    user.put("PLATFORM", PLATFORM);
                    user.put("CREATED_BY", EMPLOYEE_ID);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be built is not sent.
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
                                new AsyncTask<JSONObject, Void, Void>() {
                                    JSONObject response = null;
                                    @Override
                                    protected Void doInBackground(JSONObject... arg0) {
                                        try {
                                            // Collects the rows that already have a device
                                            // calendar event, so those events can be changed once
                                            // all database writes are done.
                                            TreeMap<String, ArrayList<ItemCalendar>> listOfEventsToChange = new TreeMap<>();
                                            response = arg0[0];
                                            JSONObject item;
                                            JSONArray deletes = response.getJSONArray("deletes");
                                            if (deletes.length() > 0) {
                                                ArrayList<ItemCalendar> listOfEventsToDelete = new ArrayList<>();
                                                for (int i = 0; i < deletes.length(); i++) {
                                                    item = deletes.getJSONObject(i);
                                                    // Reads the row before deleting it, because the
                                                    // device calendar event id is only available from
                                                    // the stored row.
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
                                                    ItemCalendar agenda = db.getCalendarItemById(newItem.getId());
                                                    // Only rows already linked to a device calendar
                                                    // event (id not 0) have that event updated. The link
                                                    // is copied onto the incoming item so the save below
                                                    // keeps it.
                                                    if (agenda != null && agenda.getCalendarEventId() != 0) {
                                                        newItem.setCalendarEventId(agenda.getCalendarEventId());
                                                        listOfEventsToUpdate.add(newItem);
                                                    }
                                                    db.createOrUpdateItemAgenda(newItem);
                                                    updates.put(i, null);
                                                }
                                                listOfEventsToChange.put("updates", listOfEventsToUpdate);
                                            }

                                            if (listOfEventsToChange.containsKey("deletes")) {
                                                ArrayList<ItemCalendar> deletesCal = listOfEventsToChange.get("deletes");
                                                for (int i = 0; i != deletesCal.size(); i++) {
                                                    // Rows that never had a device calendar event only
                                                    // lose their database row.
                                                    if (deletesCal.get(i).getCalendarEventId() != 0) {
                                                        ContentResolver cr = context.getContentResolver();
                                                        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, deletesCal.get(i).getCalendarEventId());
                                                        cr.delete(deleteUri, null, null);
                                                    }
                                                }
                                            }
                                            if (listOfEventsToChange.containsKey("updates")) {
                                                ArrayList<ItemCalendar> updatesCal = listOfEventsToChange.get("updates");
                                                for (int i = 0; i != updatesCal.size(); i++) {
                                                    ItemCalendar calendarItem = updatesCal.get(i);
                                                    ContentResolver cr = context.getContentResolver();
                                                    ContentValues values = new ContentValues();
                                                    values.put(CalendarContract.Events.TITLE, calendarItem.getTitle());
                                                    values.put(CalendarContract.Events.DESCRIPTION, calendarItem.getDescription());
                                                    // The event is written with the title, description,
                                                    // location string and device time zone, replacing
                                                    // whatever those fields held in the calendar.
                                                    values.put(CalendarContract.Events.CALENDAR_ID, 1);
                                                    values.put(CalendarContract.Events.EVENT_LOCATION, context.getString(R.string.Location));
                                                    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                                                    Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarItem.getCalendarEventId());
                                                    cr.update(updateUri, values, null, null);
                                                    // Saves the row again after the calendar write. This
                                                    // second save overrides the one made in the update
                                                    // loop for linked items.
                                                    calendarItem.setCalendarCheck("true");
                                                    db.createOrUpdateItemAgenda(calendarItem);
                                                }
                                            }
                                        // Counts keys in the response object, not updates, so any
                                        // non-empty response marks the agenda as fetched.
                                        if(response.length()>0) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean("getAgenda", true);
                                            editor.apply();
                                        }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        try {
                                            // Runs on the main thread. It reads the response field
                                            // assigned in doInBackground.
                                            String agendaNewDate = response.getString("date");
                                            if (agendaNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(AGENDA_DATA, agendaNewDate);
                                                editor.apply();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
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
     * Fetches one agenda item and merges it into the database. A null response calls neither the
     * database nor the listener.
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
                                                // Carries the stored thumbnail and, when set, the
                                                // device calendar event id over to the incoming
                                                // item, so saving it does not replace them.
                                                if (agenda != null) {
                                                    if (agenda.getCalendarEventId() != 0) {
                                                        newItem.setCalendarEventId(agenda.getCalendarEventId());
                                                    }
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
     * Fetches one news item with its image fields (getItemNew, unlike the paged sync) and saves it
     * in the background. The listener is called on the main thread even if parsing failed.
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

}
