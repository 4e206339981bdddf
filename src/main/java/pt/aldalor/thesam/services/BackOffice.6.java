package pt.aldalor.thesam.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemCategory;
import pt.aldalor.thesam.bd.ItemCategoryTrialRel;
import pt.aldalor.thesam.bd.ItemRanking;
import pt.aldalor.thesam.bd.ItemRegisteredUser;
import pt.aldalor.thesam.bd.ItemTeam;
import pt.aldalor.thesam.services.object_requests.ObjectRequest;

import timber.log.Timber;

/**
 * Pulls event data from the back office into the local database, page by page. Every call first
 * asks getToken for a token and only then queues the request.
 */
public class BackOffice {

    private Context context;

    private App staticInstance;

    private SharedPreferences preferences;

    private BDHelper db;

    /**
     * Uses socketTimeout per attempt with 3 retries. A backoff multiplier of 1.0 keeps every retry
     * at the same timeout.
     */
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.0F);

    /**
     * Sent as event_id in every list request, so all synced rows belong to this one event.
     */
    public static int EVENT_ID = 2108;

    /**
     * Has no milliseconds or zone. parse(String) reads only the leading part of a stored date such
     * as "2004-02-11T00:00:00.000Z", ignores ".000Z", and reads the rest in the device's default
     * zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    // GET CATEGORIES
    public void getClassificationCategory(final int page, final int records, final Response.Listener listener){

        // Until a last page has been stored, this fixed default date is what gets sent.
        String date = preferences.getString("categoriesData", "2004-02-11T00:00:00.000Z");
        final String url = "https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesCategoriesV2?event_id="+EVENT_ID+"&date="+date+"&page="+page+"&records="+records+"&lang=" + preferences.getString("language", "pt");

        // The token arrives as this listener's response and is cast to String for the request, so
        // getToken must deliver a String.
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest categories = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null body ends the chain here: no task runs, no next page is requested
                        // and the listener is never called.
                        if (response != null) {
                            Timber.e("URL: " + url);
                            // The rows are written off the main thread. execute() uses AsyncTask's
                            // serial executor, so pages run their database work in the order they
                            // were queued. Because of that, the last page's onPostExecute runs
                            // after all earlier pages are written.
                            new AsyncTask<JSONObject, Void, Void>() {
                                // Kept as a field so onPostExecute can read the same page after
                                // doInBackground sets it.
                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... objects) {
                                    response = objects[0];

                                    // Deletes are applied before updates, so a row that appears in
                                    // both lists ends up present. Any exception stops the rest of
                                    // this page, but the rows already written stay. onPostExecute
                                    // still runs on this page.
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

                                                JSONArray categoriesTrialsArray = updatesItem.getJSONArray("trials");

                                                for (int y = 0; y < categoriesTrialsArray.length(); y++) {
                                                    final JSONObject categoryTrialRelation = categoriesTrialsArray.getJSONObject(y);

                                                    // A relation is keyed by category id and trial id.
                                                    // If that pair already exists it is updated,
                                                    // otherwise it is inserted, so a repeated page does
                                                    // not duplicate relations.
                                                    ItemCategoryTrialRel relation = getItemCategoryTrialRel(newItem.getId(), newItem.getName(), categoryTrialRelation);

                                                    if (db.searchItemCategoryTrialByIds(relation.getCategoryId(), relation.getTrialId())) {
                                                        db.updateCategoryTrialRel(relation);
                                                    } else {
                                                        db.insertCategoryTrialRel(relation);
                                                    }
                                                }

                                                // Replacing the item keeps the array length the
                                                // same, so the page-size check in onPostExecute and
                                                // the one below still see the full count.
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
                                        // Fewer than 20 updates marks the last page. Only then is
                                        // the server's date saved as the next starting point and
                                        // the listener called, so the listener fires once per full
                                        // sync. If "updates" is missing, the JSONException skips
                                        // both.
                                        if (response.getJSONArray("updates").length() < 20) {
                                            String categoryNewDate = response.getString("date");
                                            if (categoryNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("categoriesData", categoryNewDate);
                                                // The flag key is built from a localized string, so
                                                // it changes with the app language. The
                                                // classifications sync clears this same key.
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

                            // The next page is requested right away on the main thread without
                            // waiting for this page's database work. Ordering relies on the serial
                            // executor noted above.
                            try {
                                if (response.getJSONArray("updates").length() >= 20) {
                                    // Later pages always ask for 20 records, whatever records
                                    // value the first call passed. This matches the fixed
                                    // threshold of 20.
                                    getClassificationCategory(page + 1, 20, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassificationCategory", listener), (String)response);
                categories.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(categories);
            }
        });
    }



    //region REGISTERED USERS
    public void getImageRegisteredUserById(final String userId, final Response.Listener listener){
        final String url = "https://backoffice-api.example/api/Classificacoes/GetImageParticipantById/" + userId;
        Timber.e("getImageRegisteredUserById " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The listener is called when this task ends, whether or not an image was
                        // stored, and also after a JSONException.
                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... objects) {
                                JSONObject response = objects[0];
                                try {
                                    String id = response.getString("ROW_ID");

                                    ItemRegisteredUser item = db.getRegisteredUserById(id);

                                    // An image is stored only for a user who is already in the
                                    // local database. For an unknown id nothing is written.
                                    if (item != null) {
                                        String imageBase64 = "";

                                        if (response.has("IMAGE")) {
                                            imageBase64 = response.getString("IMAGE");
                                        }

                                        // On Android, getString returns the text "null" for a JSON
                                        // null, so both that and an empty string mean there is no
                                        // image.
                                        if (!imageBase64.equals("") && !imageBase64.equals("null")) {
                                            byte[] bte = Base64.decode(imageBase64, Base64.DEFAULT);

                                            // The file name depends only on the id, so a new image
                                            // overwrites the previous file for the same user.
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
                }, errorListener("getImageRegisteredUserById", listener), (String)response);
                eventTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(eventTheme);
            }
        });
    }

    public void getClassificationRegisteredUsers(final int page, final int records, final Response.Listener listener){

        // This uses its own sync date key, independent of the other lists.
        String date = preferences.getString("registeredUsersData", "2004-02-11T00:00:00.000Z");
        final String url = "https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesParticipants?event_id="+EVENT_ID+"&date="+date+"&page="+page+"&records="+records+"&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest registeredUsers = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // As with categories, a null body ends the chain without calling the
                        // listener.
                        if (response != null) {
                            new AsyncTask<JSONObject, Void, Void>() {
                                JSONObject response;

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

                                        // Users are upserted only. Unlike categories, there are no
                                        // nested relations to write.
                                        JSONArray updates = response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                final JSONObject updatesItem = updates.getJSONObject(i);

                                                ItemRegisteredUser newItem = getItemRegisteredUser(updatesItem);

                                                db.createOrUpdateItemRegisteredUser(newItem);

                                                // The array length stays unchanged so the page-size
                                                // checks still count this page correctly.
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
                                        // Only the last page (fewer than 20 updates) saves the new
                                        // date, clears the cyclists flag and calls the listener.
                                        if (response.getJSONArray("updates").length() < 20) {
                                            String registeredUserNewDate = response.getString("date");
                                            if (registeredUserNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("registeredUsersData", registeredUserNewDate);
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
                                // This runs concurrently with this page's background work. The
                                // serial executor keeps the database writes in page order.
                                if (response.getJSONArray("updates").length() >= 20) {
                                    getClassificationRegisteredUsers(page + 1, 20, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassificationRegisteredUsers", listener), (String)response);
                registeredUsers.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(registeredUsers);
            }
        });
    }
    //endregion

    //region TEAMS
    public void getImageTeamById(final String teamId, final Response.Listener listener){
        // This follows the same flow as the user image request, but with team ids and "team" file
        // names.
        final String url = "https://backoffice-api.example/api/Classificacoes/GetImageTeamById/" + teamId;
        Timber.e("getImageTeamById " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // No retry policy is set here, so Volley's default policy applies to this request.
                ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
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

                                        // Both an empty string and the text "null" mean there is
                                        // no image to store.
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
                }, errorListener("getImageTeamById", listener), (String)response);
                staticInstance.addToRequestQueue(eventTheme);
            }
        });
    }

    public void getClassificationTeams(final int page, final int records, final Response.Listener listener){

        // This uses its own sync date key, independent of the other lists.
        String date = preferences.getString("teamsData", "2004-02-11T00:00:00.000Z");
        final String url = "https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesTeams?event_id="+EVENT_ID+"&date="+date+"&page="+page+"&records="+records+"&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest teams = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The URL is logged even when the body is null.
                        Timber.e("URL: " + url);
                        if (response != null) {
                            new AsyncTask<JSONObject, Void, Void>() {
                                JSONObject response;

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

                                                // The array length stays unchanged so the page-size
                                                // checks still count this page correctly.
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
                                        // Only the last page (fewer than 20 updates) saves the new
                                        // date, clears the teams flag and calls the listener.
                                        if (response.getJSONArray("updates").length() < 20) {
                                            String teamNewDate = response.getString("date");
                                            if (teamNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("teamsData", teamNewDate);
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
                                // The next page always asks for 20 records and is queued before
                                // this page's rows are written.
                                if (response.getJSONArray("updates").length() >= 20) {
                                    getClassificationTeams(page + 1, 20, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassificationTeams", listener), (String)response);
                teams.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(teams);
            }
        });
    }

    //region CLASSIFICATIONS
    public void getClassifications(final int page, final int records, final Response.Listener listener){

        // This uses its own sync date key, but on the last page it clears the same menu flag as
        // the categories sync.
        String date = preferences.getString("classificationsData", "2004-02-11T00:00:00.000Z");
        // Ask from 10 seconds before the last sync date
        try {
            // The 10-second overlap means rows changed near the last sync time are fetched again.
            // createOrUpdateItemRanking makes a repeat harmless. For example,
            // "2020-05-01T10:00:05.000Z" is sent as "2020-05-01T09:59:55", without milliseconds or
            // zone. If parsing fails, the stored date is sent unchanged.
            Date dataD = dateFormat.parse(date);
            dataD.setTime(dataD.getTime() - 10000);
            date = dateFormat.format(dataD);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        final String url = "https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesClassifications?event_id="+EVENT_ID+"&date="+date+"&page="+page+"&records="+records + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest teams = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Timber.e("URL: " + url);
                            new AsyncTask<JSONObject, Void, Void>() {
                                JSONObject response;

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

                                        // Rankings are upserted only. A row fetched again because
                                        // of the overlap replaces itself instead of adding a
                                        // duplicate.
                                        JSONArray updates = response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                final JSONObject updatesItem = updates.getJSONObject(i);

                                                ItemRanking newItem = getItemRanking(updatesItem);

                                                db.createOrUpdateItemRanking(newItem);

                                                // The array length stays unchanged so the page-size
                                                // checks still count this page correctly.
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
                                        // Only the last page (fewer than 20 updates) stores the
                                        // server date. The next call then steps back 10 seconds
                                        // from that date.
                                        if (response.getJSONArray("updates").length() < 20) {
                                            String classificationsNewDate = response.getString("date");
                                            if (classificationsNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("classificationsData", classificationsNewDate);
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
                                // The next page reuses this url's date, which was already shifted,
                                // and always asks for 20 records.
                                if (response.getJSONArray("updates").length() >= 20) {
                                    getClassifications(page + 1, 20, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassifications", listener), (String)response);
                teams.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(teams);
            }
        });
    }
    //endregion

}
