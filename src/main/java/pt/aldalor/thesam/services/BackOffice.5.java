package pt.aldalor.thesam.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemPublicity;
import pt.aldalor.thesam.bd.ItemTrial;
import pt.aldalor.thesam.services.object_requests.ArrayRequest;
import pt.aldalor.thesam.services.object_requests.ObjectRequest;

import timber.log.Timber;

/**
 * Client for the back-office REST API. Every call first obtains a token through getToken, then
 * queues a Volley request on the App request queue with the shared retry policy. All URLs carry
 * the shared EVENT_ID.
 */
public class BackOffice {

    /**
     * This is static and not final, so changing it redirects every later request to that event id.
     */
    public static int EVENT_ID = 2108;
    /**
     * Shared static formatter. It produces second precision with no zone suffix.
     * postClicksAndPrintsOfPublicity switches it to UTC in place, and that zone then stays set for
     * every other user of this field.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    private Context context;
    private App staticInstance;
    private SharedPreferences preferences;
    private BDHelper db;

    /**
     * Up to 3 retries, so at most 4 attempts per request. A multiplier of 1.0 keeps the same
     * timeout on every attempt.
     */
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.0F);

    /**
     * Passes the JSON object to the listener on success. Errors go through errorListener under
     * this method's name.
     */
    public void getUsersByEmail(String email, final Response.Listener listener) {
        final String url = "https://backend.example/api/User/GetUserByEmail/" + EVENT_ID + "?email=" + email;
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {
                // The request is built only inside the token callback, because the token is cast
                // to String and passed to it.
                ObjectRequest userObj = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        timber.log.Timber.w("getUsersByEmail response: " + response.length());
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

    public void getUsersETLByPage(int page, int records, final Response.Listener listener) {
        final String url = "https://backend.example/api/User/GetUserETLPage?event_id=" + EVENT_ID + "&page=" + page + "&records=" + records;
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {
                ArrayRequest friends = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        timber.log.Timber.w("getUsersETL response: " + response.length());
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getUsersETLByPage", listener), (String) token);

                friends.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(friends);
            }
        });

    }

    public void getUserETLByIdent(String parameter, String valor, final Response.Listener listener) {

        final String url = "https://backend.example/api/User/GetUserETLIdent?event_id=" + EVENT_ID + "&parameter=" + parameter + "&valor=" + valor;
        timber.log.Timber.w(" URL - " + url);

        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {

                ArrayRequest userObj = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        timber.log.Timber.w("getUserETLByIdent response: " + response.length());
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getUserETLByIdent", listener), (String) token);

                userObj.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(userObj);
            }
        });

    }

    /**
     * Fetches per-district statistics and caches them in preferences as two parallel list strings.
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
                        // Cleared on any successful response, even an empty array.
                        editor.putBoolean("FIRSTTIMEACCESS", false);
                        editor.apply();
                        JSONObject obj;
                        ArrayList<String> alPercentage = new ArrayList<String>();
                        ArrayList<String> alDistritos = new ArrayList<String>();

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                obj = response.getJSONObject(i);
                                // Both keys are read before either list is appended, so an entry
                                // missing either key is skipped whole and the two lists stay
                                // index-aligned.
                                String dd = obj.getString("PERCENTAGE");
                                String ee = obj.getString("DISTRICT");
                                alDistritos.add(ee);
                                alPercentage.add(dd);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        editor = preferences.edit();
                        // Stored as ArrayList.toString(). For example, percentages "12" and "30"
                        // become "[12, 30]".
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
     * Sends the local click and print counters for every publicity row, then zeroes them once the
     * server accepts. On success the listener is not called; it only reaches errorListener.
     */
    public void postClicksAndPrintsOfPublicity(final Response.Listener listener) {
        final JSONObject obj = new JSONObject();
        JSONObject oneAdd;
        JSONArray listOfAllAdds = new JSONArray();
        List<ItemPublicity> items = db.getPublicity();
        // Falls back to -1 when no user id has been stored.
        int userId = preferences.getInt("MYUSERID", -1);

        try {
            // The payload is built now, before the token arrives, so it is a snapshot of the
            // counters at call time.
            for (int i = 0; i != items.size(); i++) {
                oneAdd = new JSONObject();
                oneAdd.put("ROW_ID", items.get(i).getId());
                oneAdd.put("PRINTS", items.get(i).getNumberOfPrints());
                oneAdd.put("CLICKS", items.get(i).getNumberOfClicks());

                listOfAllAdds.put(i, oneAdd);
            }
            obj.put("EVENT_ID", EVENT_ID);
            obj.put("USER_ID", userId);

            // Mutates the shared static formatter, so CREATED is in UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            final String lv_dateFormateInUTC = dateFormat.format(new Date());

            obj.put("CREATED", lv_dateFormateInUTC);
            obj.put("PLATFORM", "android");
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
                        // Counters were sent, so reset them locally
                        List<ItemPublicity> items = db.getPublicity();
                        for (int i = 0; i != items.size(); i++) {
                            ItemPublicity publicity = items.get(i);
                            publicity.setNumberOfClicks(0);
                            publicity.setNumberOfPrints(0);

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
     * Pages through publicity deletes and updates since the stored "pubData" date. Every page,
     * including each recursive one, also posts the click counters first.
     */
    public void getUpdatesAndDeletesPublicityByPage(final int width, final int page, final int records, final Response.Listener listener) {

        postClicksAndPrintsOfPublicity(listener);

        // This default is used until a last page stores the server's date. An interrupted run
        // therefore restarts from the previous date.
        String date = preferences.getString("pubData", "2004-02-11T00:00:00.000Z");

        final String url = "https://backend.example/api/Publicity/GetUpdates/" + EVENT_ID + "?date=" + date + "&width=" + width + "&page=" + page + "&records=" + records;
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {

                ObjectRequest newsUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // Database work runs off the main thread. The next page is requested
                            // below without waiting for it.
                            new AsyncTask<JSONObject, Void, Void>() {
                                // This field shadows the outer response. It holds the same object,
                                // so onPostExecute sees the array as modified here.
                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... params) {
                                    response = params[0];
                                    try {

                                        // Deletes are applied before updates within a page.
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

                                                ItemPublicity pubItem = getItemPublicity(item);
                                                db.createOrUpdateItemPublicity(pubItem);

                                                // Releases the processed entry. The slot becomes
                                                // null, but length() is unchanged, so the page-size
                                                // check in onPostExecute still sees the original
                                                // count.
                                                updates.put(i, null);
                                            }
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
                                        JSONArray updates1 = response.getJSONArray("updates");

                                        // A page with fewer than 20 updates is the last one
                                        if (updates1.length() < 20) {

                                            // getString returns the text "null" for a JSON null,
                                            // which is why that string is filtered out.
                                            String pubNewDate = response.getString("date");
                                            if (pubNewDate != null && !pubNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putBoolean("getPub", true);
                                                editor.putInt("ID_LISTA", 0);
                                                editor.putString("pubData", pubNewDate);
                                                editor.apply();
                                            }
                                            SharedPreferences.Editor edit = preferences.edit();
                                            edit.putBoolean("PUBLICITY", true);
                                            edit.apply();
                                            if (listener != null) {
                                                // The listener gets null rather than the data, and
                                                // only once, after the last page.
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
                                // The follow-up page is decided by the fixed 20, not by records,
                                // and it always asks for 20 records.
                                if (updates.length() >= 20) {
                                    getUpdatesAndDeletesPublicityByPage(width, page + 1, 20, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getUpdateNewsByDate", listener), (String) token);

                newsUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(newsUpdateByDate);
            }
        });

    }

    /**
     * Saves the background image to storage and records its id in "backgroundBO". The listener is
     * called only on error.
     */
    public void getBackground(String id, String width, String height, final Response.Listener listener) {
        final String url = "https://backend.example/api/Backgrounds/GetBackground/" + id + "?event_id=" + EVENT_ID + "&width=" + width + "&height=" + height;
        Timber.e("URL " + url);
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {

                ObjectRequest aNew = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String id_image = response.getString("id_image");
                            String image = response.getString("image");
                            // An empty value or a JSON null, which getString returns as "null",
                            // means there is no image, so nothing is saved and the stored id is
                            // kept.
                            if (!image.equals("") && !image.equals("null")) {
                                byte[] bte = Base64.decode(image, Base64.DEFAULT);
                                String imgLink = "background" + id_image + ".jpg";
                                saveImageBytesOnSDCard(bte, imgLink);
                                SharedPreferences.Editor backgroundBO = preferences.edit();
                                backgroundBO.putString("backgroundBO", id_image);
                                backgroundBO.apply();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("getBackground", listener), (String) token);

                aNew.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(aNew);
            }
        });

    }

    /**
     * Downloads up to two images for a trial that already exists locally. The listener always gets
     * null after the background work, even when the trial is unknown or parsing failed.
     */
    public void getImagesTrialsById(final String id, final Response.Listener listener) {

        final String url = "https://backend.example/api/Classificacoes/GetImagesTrialById/" + id;

        Timber.e("getImageTrialById " + url);
        getToken(new Response.Listener() {

            @Override
            public void onResponse(Object token) {

                ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                JSONObject response = params[0];
                                try {
                                    String id = response.getString("ROW_ID");
                                    ItemTrial item = db.getItemTrialById(id);
                                    // Only trials already in the database are updated. Images for
                                    // unknown ids are dropped.
                                    if (item != null) {
                                        String string = "";
                                        if (response.has("IMAGE")) {
                                            string = response.getString("IMAGE");
                                        }
                                        if (!string.equals("") && !string.equals("null")) {
                                            byte[] bte = Base64.decode(string, Base64.DEFAULT);
                                            // Files are named trial<id>.jpg and trial2<id>.jpg, so
                                            // a later download for the same id overwrites them.
                                            String imgLink = "trial" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);
                                            item.setImage(imgLink);
                                        }
                                        String string1 = "";
                                        if (response.has("IMAGE_2")) {
                                            string1 = response.getString("IMAGE_2");
                                        }
                                        if (!string1.equals("") && !string1.equals("null")) {
                                            byte[] bte = Base64.decode(string1, Base64.DEFAULT);
                                            String imgLink = "trial2" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);
                                            item.setImage2(imgLink);
                                        }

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

                eventTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(eventTheme);
            }
        });
    }

    /**
     * Pages through trial deletes and updates since the stored "trialsData" date, in the stored
     * language (default "pt"). This uses the same 20-record paging as the publicity sync.
     */
    public void getClassificationTrials(final int page, final int records, final Response.Listener listener) {
        String date = preferences.getString("trialsData", "2004-02-11T00:00:00.000Z");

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
                                                // Same as in the publicity sync: the slot is nulled
                                                // but length() is kept for the last-page check.
                                                updates.put(i, null);
                                            }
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
                                        JSONArray updates = response.getJSONArray("updates");
                                        // A page with fewer than 20 updates is the last one
                                        if (updates.length() < 20) {
                                            String trialNewDate = response.getString("date");
                                            // Unlike the publicity sync, a JSON null here is
                                            // stored as the text "null".
                                            if (trialNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("trialsData", trialNewDate);
                                                // Resets the flag keyed by the localized menu
                                                // string, so the key changes with the app language.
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
                                // As above, the next page is requested at once, with a fixed 20
                                // records.
                                if (updates.length() >= 20) {
                                    getClassificationTrials(page + 1, 20, listener);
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
}
