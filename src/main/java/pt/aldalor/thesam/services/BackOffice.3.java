package pt.aldalor.thesam.services;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.ThemesName;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemPoint;
import pt.aldalor.thesam.bd.ItemSubcategory;
import pt.aldalor.thesam.services.object_requests.ArrayRequest;
import pt.aldalor.thesam.services.object_requests.ObjectRequest;
import pt.aldalor.thesam.services.object_requests.StringRequest;

import timber.log.Timber;

public class BackOffice {

    private BDHelper db;
    private App staticInstance;
    private SharedPreferences preferences;

    public static int EVENT_ID = 2108;
    private Context context;
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1f);

    public void getParamById(final int paramId, final String preferencesName, final Response.Listener listener, String EVENT_ID) {
        final String url = "https://backend.example/api/Param/GetParamByID/" + EVENT_ID + "?paramID=" + paramId;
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

    public void getUpdatesAndDeletesPointsByEvent(final int page, final int records, final Response.Listener listener) {

        String date = preferences.getString("pointsData", "2004-02-11T00:00:00.000Z");
        final String url = "https://backend.example/api/Point/GetUpdatesAndDeletes/" + EVENT_ID + "?date=" + date + "&page=" + page + "&records=" + records;
        Timber.e("URL " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                StringRequest points = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        try {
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
                                    ItemPoint item = getItemPoint(jitem);

                                    db.createOrUpdateItemPoint(item);

                                    updates.put(i, null);
                                }
                            }

                            JSONArray updatesAux = response.getJSONArray("updates");
                            if (updatesAux.length() >= records) {
                                getUpdatesAndDeletesPointsByEvent(page + 1, records, listener);
                            } else {
                                String pointsInfoNewDate = response.getString("date");
                                if (pointsInfoNewDate != null && !pointsInfoNewDate.equals("null")) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("pointsData", pointsInfoNewDate);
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

    public void getUpdatesAndDeletesSubcategory(final String imageOnly, final String themeUnparsed, final int page, final int records, final Response.Listener listener) {
        ThemesName tn = new ThemesName(context);
        final String theme = tn.getBOName(themeUnparsed) + "SUBCATS";

        String date = preferences.getString(theme, "2004-02-11T00:00:00.000Z");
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
                                                    ItemSubcategory item = getItemSubcategory(jitem.getJSONObject("subcat"));
                                                    item.setEvent_id(EVENT_ID + "");
                                                    db.createOrUpdateItemSubcategory(item);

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
                                            if (response.getJSONArray("updates").length() < 20) {
                                                String themeInfoNewDate = response.getString("date");
                                                if (themeInfoNewDate != null) {
                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    editor.putString(theme, themeInfoNewDate);
                                                    editor.apply();
                                                }
                                                if (imageOnly == null)
                                                    getUpdatesAndDeletesGallery(themeUnparsed, 0, 20, listener);
                                                else
                                                    getUpdatesAndDeletesInfo(imageOnly, themeUnparsed, 0, 20, listener);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.execute(response);
                                try {
                                    if (response.getJSONArray("updates").length() >= 20) {
                                        getUpdatesAndDeletesSubcategory(imageOnly, theme, page + 1, 20, listener);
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

    public void postAnswerEventInfo(String category, String subCategoryID, String resumo, String answer, final Response.Listener listener) {

        final JSONObject json = new JSONObject();

        try {
            json.put("question_id", subCategoryID);
            json.put("name", resumo);
            json.put("answer", answer);
            json.put("user_id", preferences.getInt("MYUSERID", -1));
            json.put("emp_id", 2239);
            Timber.w("empID 2239");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Timber.w("JSON " + json);
        final String url = "https://backend.example/api/EventInfo/PostAnswer/" + EVENT_ID + "?category=" + category + "&lang=" + preferences.getString("language", "pt");
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest subcategories = new ObjectRequest(Request.Method.POST, url, json,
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
                                listener.onResponse("null");
                            }
                            return;
                        }
                        String erro = new String(error.networkResponse.data);
                        Timber.e("Erro " + erro);
                        if (error.networkResponse.statusCode == 401) {
                            getTokenFromService(listener);
                        } else if (error.networkResponse.statusCode == 400) {
                            try {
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
                subcategories.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(subcategories);
            }
        });
    }

    public void postUser(final String name, final String email, final int traced, final Response.Listener listener) {

        JSONObject jsonPostUser = new JSONObject();
        try {
            jsonPostUser.put("EVENT_ID", EVENT_ID);
            jsonPostUser.put("CREATED_BY", 2239);
            jsonPostUser.put("NAME", name);
            jsonPostUser.put("EMAIL", email);
            jsonPostUser.put("TRACED", traced);
            jsonPostUser.put("LOCATION_ID", 5);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final JSONObject postUser = jsonPostUser;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest postUserRequest = new ObjectRequest(Request.Method.POST, "https://backend.example/api/User/PostUser", postUser, new Response.Listener<JSONObject>() {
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


    public void putUser(final JSONObject jsonObject, final Response.Listener listener) {
        int userid = preferences.getInt("MYUSERID", -1);
        try {
            jsonObject.put("EMP_ID", 2239);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = "https://backend.example/api/User/PutUserV2/" + userid;
        Timber.e("URL :  " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest postUser = new ObjectRequest(Request.Method.PUT, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!preferences.getString("USER_PROFILE_IMG_TEMP", "").equals("")) {
                            preferences.edit().putString("USER_PROFILE_IMG",
                                    preferences.getString("USER_PROFILE_IMG_TEMP", "")
                            ).apply();
                            preferences.edit().remove("USER_PROFILE_IMG_TEMP").apply();
                        }
                        listener.onResponse(null);
                    }
                }, errorListener("putUser", listener), (String) token, true);
                postUser.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postUser);
            }
        });
    }

    public void postImageToFiles(final int userID, String base64, final Response.Listener listener) {
        String url = "https://backend.example/api/File/PostImage/" + EVENT_ID + "?name=" + userID + "&emp_id=2239";
        JSONObject object = new JSONObject();
        try{
            object.put("image", base64);
        }catch (Exception e){
            e.printStackTrace();
        }

        final JSONObject finalObject = object;
        final String url2 = url;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                Timber.e("URL :  " + url2);
                ObjectRequest countries = new ObjectRequest(Request.Method.POST, url2, finalObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    preferences.edit().putString("USER_PROFILE_IMG_TEMP",response.getString("image")).apply();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }, errorListener("postImageToFiles", listener), (String) token, true);
                countries.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(countries);
            }
        });
    }

    public void postUserByRegister(final String name, final String email, final String pass, final int traced, final Response.Listener listener) {

        JSONObject jsonPostUserByRegister = new JSONObject();
        try {
            jsonPostUserByRegister.put("EVENT_ID", EVENT_ID);
            jsonPostUserByRegister.put("CREATED_BY", 2239);
            jsonPostUserByRegister.put("NAME", name);
            jsonPostUserByRegister.put("EMAIL", email);
            jsonPostUserByRegister.put("PASS", pass);
            jsonPostUserByRegister.put("TRACED", traced);
            jsonPostUserByRegister.put("LOCATION_ID", 5);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final JSONObject postUserByRegister = jsonPostUserByRegister;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ObjectRequest postUserByRegisterRequest = new ObjectRequest(Request.Method.POST, "https://backend.example/api/User/GetUserByRegister", postUserByRegister,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    int userID = response.getInt("ROW_ID");
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt("MYUSERID", userID);
                                    editor.putString("MYUSERNAME", name);
                                    editor.putString("MYUSEREMAIL", email);
                                    editor.putString("MYPASSWORD", pass);
                                    editor.putInt("TRACEVISIBLE", traced);
                                    editor.putInt("FRONTAL", 0);
                                    editor.putBoolean("FIRSTTIMEMAP", true);
                                    editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                                    editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                                    editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                                    editor.apply();

                                    if (listener != null) {
                                        listener.onResponse(userID + "");
                                    }

                                    if (response.getInt("TRACED") == 0) {
                                        // guardar canal friends
                                        JSONArray listfriends = new JSONArray();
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
}
