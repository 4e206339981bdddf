package pt.aldalor.thesam.services;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.ThemesName;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemFile360;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.services.object_requests.ArrayRequest;
import pt.aldalor.thesam.services.object_requests.ObjectRequest;

import timber.log.Timber;

// Fetches updates, deletes, events, files and parameters from the back-office web service
// and stores them locally.
public class BackOffice {
	/**
	 * Every request URL except the by-id ones embeds this id. It is static, so changing it affects
	 * all instances.
	 */
	public static int EVENT_ID = 2108;

    /**
     * Only getEventInfoById appends this to its URL.
     */
    static final String ADMIN = "?admin=" + FLAG;

	/**
	 * Volley adds timeout times the multiplier on each retry, so with 1.0f every retry doubles the
	 * timeout. With socketTimeout t, the up to four attempts wait t, 2t, 4t and 8t.
	 */
	private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
			3, 1.0f);
    private Context context;
    private SharedPreferences preferences;
    private BDHelper db;
    private App staticInstance;

    /**
     * The records argument applies to the first page only. Follow-up pages always request 20. The
     * listener receives null once the last page is stored.
     */
    public void getUpdatesAndDeletesInfo(final String imageOnly, String themeUnparsed, int page, int records, final Response.Listener listener){
        ThemesName themesName = new ThemesName(context);
        final String theme = themesName.getBOName(themeUnparsed);
        // The last sync date is stored under the mapped theme name. The fixed default is used when
        // none has been stored for this theme yet.
        String date = preferences.getString(theme, "2004-02-11T00:00:00.000Z");

        final String url = "https://backoffice.example/api/EventInfo/GetUpdatesAndDeletes/" + EVENT_ID
                + "?date=" + date + "&category=" + theme + "&thumbnailsOnly=" + imageOnly + "&page=" + page + "&records=" + records
                + "&lang=" + preferences.getString("language", "pt");

        // The value getToken passes to this listener is cast to String and given to the request.
        // The request is only built once getToken has answered.
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                Timber.e("URL " + url);
                ObjectRequest infoUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response1) {

                        // The database writes run off the main thread. onPostExecute then saves
                        // preferences and notifies the listener on the main thread, only after
                        // this page's writes have finished.
                        new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response = null;

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                response = params[0];

                                try{
                                    // Deletes are applied before updates. A row listed in both is
                                    // therefore deleted first and then handed to
                                    // createOrUpdateItemInfo.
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

                                            ItemInfo newItem = getItemInfo(item);
                                            //insert or update a new item
                                            db.createOrUpdateItemInfo(newItem);

                                            // Clearing the slot releases the processed item but
                                            // keeps the array length, which onPostExecute still
                                            // reads to decide whether this was the last page.
                                            updates.put(i, null);
                                        }
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                try {
                                    // A page with fewer than 20 updates is the last one. Only then
                                    // are the sync date saved and the listener called, so a
                                    // multi-page sync reports completion once, after its final
                                    // page has been written.
                                    if(response.getJSONArray("updates").length() < 20){
                                        String themeInfoNewDate = response.getString("date");
                                        if (themeInfoNewDate != null) {
                                            String infoFlag = "get" + theme;

                                            // These keys are tied to the theme: the theme name
                                            // holds the next sync date, "get"+theme is set true
                                            // and "botao"+theme is set false.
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
                        }.execute(response1);

                        try {
                            // This runs as soon as the task has started, so the next page is
                            // requested while the current page is still being written. The next
                            // page always asks for 20 records, whatever the first call passed.
                            if(response1.getJSONArray("updates").length() >= 20){
                                // maior que vinte são mais resultados
                                getUpdatesAndDeletesInfo(imageOnly, themeUnparsed, (page + 1), 20, listener);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                },  errorListener("getUpdatesAndDeletesInfo", listener), (String)response);

                infoUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(infoUpdateByDate);

            }

        });
    }

    /**
     * This uses the same paging and sync-date rules as getUpdatesAndDeletesInfo, but against the
     * gallery endpoint. Deleted rows go through deleteInfoRow as well.
     */
    public void getUpdatesAndDeletesGallery(String themeUnparsed, int page, int records, final Response.Listener listener){

        ThemesName themesName = new ThemesName(context);
        final String theme = themesName.getBOName(themeUnparsed);
        String date = preferences.getString(theme, "2004-02-11T00:00:00.000Z");

        final String url = "https://backoffice.example/api/EventInfo/GetUpdatesAndDeletesGallery/" + EVENT_ID
                + "?date=" + date + "&category=" + theme + "&page=" + page + "&records=" + records
                + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                Timber.e("URL " + url);
                ObjectRequest infoUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response1) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response = null;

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
                                            // Logs every gallery update as indented JSON.
                                            Log.e("BO", item.toString(4));

                                            ItemInfo newItem = getItemInfo(item);
                                            //insert or update a new item
                                            db.createOrUpdateItemInfo(newItem);

                                            // Keeps the array length, which onPostExecute reads to
                                            // detect the last page.
                                            updates.put(i, null);
                                        }
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                try {
                                    // This is the same last-page rule as getUpdatesAndDeletesInfo.
                                    // The date, flags and listener are handled only when fewer
                                    // than 20 updates came back.
                                    if(response.getJSONArray("updates").length() < 20){
                                        String themeInfoNewDate = response.getString("date");
                                        if (themeInfoNewDate != null) {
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
                        }.execute(response1);

                        try {
                            // The next gallery page always asks for 20 records. It is requested
                            // while the current page is still being written.
                            if(response1.getJSONArray("updates").length() >= 20){
                                // maior que vinte são mais resultados
                                getUpdatesAndDeletesGallery(themeUnparsed, (page + 1), 20, listener);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                },  errorListener("getUpdatesAndDeletesInfoGallery", listener), (String)response);

                infoUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(infoUpdateByDate);

            }

        });
    }

    public void getEventInfoById(String id, final Response.Listener listener){
        // This is the only request that appends the ADMIN query string. The id is inserted into
        // the path as given.
        final String url = "https://backoffice.example/api/EventInfo/GetEventInfoById/" + id + ADMIN;

        Timber.e("getEventInfoById " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                try {
                                    JSONObject response = params[0];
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

                                // The listener is called even if parsing or storing the item
                                // failed.
                                if (listener != null)
                                    listener.onResponse(null);
                            }
                        }.execute(response);
                    }
                }, errorListener("getEventInfoById", listener), (String)response);

                eventTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(eventTheme);

            }
        });
    }

    /**
     * This pages through files of one theme since the date last stored under themeID. The listener
     * receives null after the last page.
     */
    public void getFilesByTheme(final String themeID, int page, int records, final Response.Listener listener){
        // Unlike the EventInfo calls, themeID is used directly as the preference key, without
        // mapping through ThemesName.
        String date = preferences.getString(themeID, "2004-02-11T00:00:00.000Z");

        final String url = "https://backoffice.example/api/File/GetFileByTheme/"+ EVENT_ID
                + "?date=" + date + "&theme=" + themeID + "&page=" + page + "&records=" + records
                + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                Timber.e("URL " + url);
                ObjectRequest getFilesByTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response1) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response ;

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

                                            ItemFile360 newItem = getItemFile360(item);
                                            //insert or update a new item
                                            db.createOrUpdateItemFile(newItem);

                                            // Keeps the array length so the last-page check in
                                            // onPostExecute still sees how many updates arrived.
                                            updates.put(i, null);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                try {
                                    // Only the last page, with fewer than 20 updates, stores the
                                    // new date under themeID and notifies the listener.
                                    if (response.getJSONArray("updates").length() < 20) {
                                        String fileNewDate = response.getString("date");
                                        if (fileNewDate != null) {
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
                        }.execute(response1);

                        try {
                            // The next page is requested with 20 records while this page is still
                            // being stored.
                            if(response1.getJSONArray("updates").length() >= 20){
                                // maior que vinte são mais resultados
                                getFilesByTheme(themeID, (page + 1), 20, listener);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                },  errorListener("getFilesByTheme", listener), (String)response);

                getFilesByTheme.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getFilesByTheme);

            }

        });
    }

    /**
     * This fetches one file and saves its Base64 image to storage. The listener receives null when
     * done.
     */
    public void getFileById(String id, final Response.Listener listener){
        final String url = "https://backoffice.example/api/File/GetFileById/" + id;
        Timber.e("URL " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest getFileById = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                try {
                                    JSONObject response = params[0];
                                    String id = response.getString("ROW_ID");
                                    // Only a file that already exists locally is updated. When
                                    // there is no local row, nothing is stored, but the listener
                                    // is still called.
                                    ItemFile360 item = db.getFileById(id);
                                    if(item != null) {
                                        // A missing FILE field, an empty string or the text "null"
                                        // means there is no image to save. org.json returns "null"
                                        // from getString for a JSON null.
                                        String file = response.has("FILE")?response.getString("FILE"):"";
                                        if (file.equals("") == false && file.equals("null") == false) {

                                            // Base64.DEFAULT accepts line breaks in the encoded
                                            // text.
                                            byte[] bte = Base64.decode(file, Base64.DEFAULT);
                                            // The image name is built from the row id. For
                                            // example, id 57 gives "file360" + "57" + ".jpg",
                                            // which is "file360" + "57.jpg".
                                            String imgLink = "file360" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);
                                            item.setImageFile360(imgLink);
                                        }
                                        // The row is written back even when no image came with it.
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
                }, errorListener("getFileById", listener), (String)response);

                getFileById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getFileById);

            }
        });

    }

	/**
	 * This loads all parameters of the event into preferences under fixed key names.
	 */
	public void getParamByEvent(final Response.Listener listener) {
		final String url = "https://backoffice.example/api/Param/GetParamsByEvent/" + EVENT_ID;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ArrayRequest getParamByEvent = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // The parameters are handled on the main thread, with no AsyncTask, since
                        // they are only written to preferences.
                        if (response != null) {
                            try {
                                int paramId;
                                SharedPreferences.Editor editor = preferences.edit();
                                // Each PARAM_ID maps to one preference key, and ids not listed are
                                // ignored. For id 6 the value comes from the DATA_FIM field
                                // instead of VALOR_PARAM.
                                for (int i = 0; i != response.length(); i++) {
                                    JSONObject obj = response.getJSONObject(i);
                                    paramId = obj.getInt("PARAM_ID");
                                    if (paramId == 6)
                                        editor.putString("DATA_FIM", obj.getString("DATA_FIM"));
                                    else if (paramId == 7)
                                        editor.putString("TIME_GPS", obj.getString("VALOR_PARAM"));
                                    else if (paramId == 8) {
                                        // Id 8 is stored only when the entry belongs to this
                                        // EVENT_ID.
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
                                // All keys are applied together. If a JSONException is thrown
                                // partway through the array, apply is never reached and none of
                                // the edits are saved.
                                editor.apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // The listener is called whether or not the parameters parsed, and also
                        // for a null response.
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("getParamByEvent", listener), (String)response);

                getParamByEvent.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getParamByEvent);


            }
        });
    }

    /**
     * This stores the first VALOR_PARAM of one parameter under preferencesName and passes it to
     * the listener.
     */
    public void getParamById(int paramId, final String preferencesName, final Response.Listener listener){
	    // The event id goes in the path and the parameter id goes in the query.
	    final String url = "https://backoffice.example/api/Param/GetParamByID/" + EVENT_ID + "?paramID=" + paramId;
	    Timber.e("URL " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ArrayRequest getParamById = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            // Only the first element is used. An empty array stores nothing and
                            // reports an empty string to the listener.
                            if(response.length() > 0){
                                JSONObject first = response.getJSONObject(0);

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(preferencesName, first.getString("VALOR_PARAM"));
                                editor.apply();

                                // The stored value is also handed to the listener, so callers need
                                // not read preferences again.
                                if(listener != null)
                                    listener.onResponse(first.getString("VALOR_PARAM"));
                            }else if(listener != null)
                                listener.onResponse("");
                        } catch (JSONException e) {
                            // On a JSONException the listener is never called.
                            e.printStackTrace();
                        }


                    }
                }, errorListener("getParamById", listener), (String)response);

                getParamById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getParamById);

            }

        });

    }

	
}
