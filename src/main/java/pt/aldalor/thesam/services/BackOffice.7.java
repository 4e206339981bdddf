package pt.aldalor.thesam.services;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.FeedElement;
import pt.aldalor.thesam.bd.ItemCountry;
import pt.aldalor.thesam.services.object_requests.ArrayRequest;
import pt.aldalor.thesam.services.object_requests.ObjectRequest;
import pt.aldalor.thesam.services.object_requests.StringRequest;
import pt.aldalor.thesam.socialNetworks.facebook.IFacebook;

import timber.log.Timber;

/**
 * Builds and queues the app's backend and Graph API requests. Each backend call runs getToken
 * first and creates its request inside that callback, passing the token it receives. Results reach
 * the caller through the listener it supplied.
 */
public class BackOffice {

    /**
     * This field is public and not final. Every URL below reads it when built, so reassigning it
     * switches the event for all later calls.
     */
    public static int EVENT_ID = 2108;


    /**
     * Most requests share this policy: 3 retries with a backoff multiplier of 1.0. Under
     * DefaultRetryPolicy that doubles the timeout on each retry.
     */
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.0f);

    private SharedPreferences preferences;

    private App staticInstance;
    private BDHelper db;


    /**
     * Incremental country sync. It asks for changes since the stored "countrisData" date, one page
     * at a time, and writes each page's deletes and updates to the database. The listener gets
     * null only after the last page.
     */
    public void getClassificationCountries(int page, int records, Response.Listener listener) {

        // The stored date moves forward only once a page with fewer than 20 updates has been
        // processed. A sync that stops partway therefore starts again from the old date.
        String date = preferences.getString("countrisData", "2004-02-11T00:00:00.000Z");
        String url = "https://backend.example/api/Classificacoes/GetUpdatesAndDeletesCountries?event_id=" + EVENT_ID +
                "&date=" + date +
                "&page=" + page +
                "&records=" + records +
                "&lang=" + preferences.getString("language", "pt");
        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest getClassificationsCountries = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {


                        Timber.e("URL: " + url);
                        // Database writes run off the main thread. onPostExecute then runs on the
                        // main thread and reads the same response, kept in the field.
                        new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response;

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                response = params[0];

                                // Deletes and updates share one try block. If "deletes" is missing
                                // or any row fails, no later rows of this page are written.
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
                                            ItemCountry newItem = getItemCountry(item);
                                            db.createOrUpdateItemCountry(newItem);
                                            // put(i, null) replaces the entry rather than removing
                                            // it. The array length stays the same, so the
                                            // page-size check in onPostExecute still sees the
                                            // count received.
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
                                    // The paging assumes a page size of 20, so a shorter page is
                                    // treated as the last one. If "updates" is missing, the
                                    // listener is never called.
                                    if (response.getJSONArray("updates").length() < 20) {


                                        String countryNewDate = response.getString("date");
                                        if (countryNewDate != null) {
                                            // save Date
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("countrisData", countryNewDate);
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
                            // This runs right after the task is started, so the next page is
                            // requested before this page's rows are written. Later pages always
                            // ask for 20 records, whatever the first call passed.
                            if (response.getJSONArray("updates").length() >= 20) {
                                getClassificationCountries(page + 1, 20, listener);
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
     * The listener receives the raw JSON array. The theme is placed in the query exactly as given.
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

                ArrayRequest string = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getEventInfoByThemeAndPage", listener), token);
                string.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(string);

            }
        });

    }



    public void getFeed(final Response.Listener listener) {
        // -1 means no stored user, and then user_id is left out of the URL.
        int userId = preferences.getInt("MYUSERID", -1);
        String url = "https://backend.example/api/Feed/GetFeed?event_id=" + EVENT_ID +
                (userId != -1 ? "&user_id=" + userId : "") +
                "&aproved=true";
        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {
                ArrayRequest aNew = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (listener != null) {
                            // Gson maps each array element to a FeedElement, so the listener
                            // receives a FeedElement[].
                            listener.onResponse(new Gson().fromJson(response.toString(), FeedElement[].class));
                        }
                    }
                }, errorListener("getFeed", listener), token);
                // No retry policy is set here, so Volley's default applies.
                staticInstance.addToRequestQueue(aNew);
            }
        });
    }

    public void getFeedByUser(final Response.Listener listener, final String user) {
        int userId = preferences.getInt("MYUSERID", -1);
        String url = "https://backend.example/api/Feed/GetFeedFromUser?event_id=" + EVENT_ID +
                (userId != -1 ? "&user_id=" + userId : "");
        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {
                ArrayRequest aNew = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (listener != null) {
                            listener.onResponse(new Gson().fromJson(response.toString(), FeedElement[].class));
                        }
                    }
                }, errorListener("getFeed", listener), token);
                staticInstance.addToRequestQueue(aNew);
            }
        });
    }

    /**
     * This changes the caller's jsonObject in place: employee_id and the stored user id (-1 if
     * none) are added before sending.
     */
    public void addNewPost(final Response.Listener listener, final JSONObject jsonObject) {
        final String url = "https://backend.example/api/Feed/PostFeedPost?event_id=" + EVENT_ID;
        try {
            jsonObject.put("employee_id", 2239);
            jsonObject.put("user_id", preferences.getInt("MYUSERID", -1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Logging reads "text" and "photo". If either is missing, getString throws and nothing
            // is logged, but the post is still sent.
            Log.e("BO", "POST " + url + " " + jsonObject.getString("employee_id") + " " + jsonObject.getString("user_id") + " " + jsonObject.getString("text") + " " + jsonObject.getString("photo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest aNew = new ObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("BO", "POST " + url + response);

                        if (listener != null) {
                            listener.onResponse(response);
                        }

                    }
                }, errorListener("FeedPost", listener), token, true);

                // Posting uses its own policy. The first timeout is 10000 ms and doubles per
                // retry, so the attempts wait 10, 20, 40 and 80 seconds, 150 s in all.
                aNew.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
                staticInstance.addToRequestQueue(aNew);

            }
        });
    }

    /**
     * The query uses the user_id argument, while the body gets the stored user id; both are sent
     * as they are. As in addNewPost, the caller's jsonObject is changed in place.
     */
    public void editPost(final int post_id, final int user_id, final Response.Listener listener, final JSONObject jsonObject) {
        final String url = "https://backend.example/api/Feed/EditFeedPost?event_id=" + EVENT_ID + "&user_id=" + user_id + "&post_id=" + post_id;
        try {
            jsonObject.put("employee_id", 2239);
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

                ObjectRequest aNew = new ObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("BO", "POST " + url + response);

                        if (listener != null) {
                            listener.onResponse(response);
                        }

                    }
                }, errorListener("FeedPost", listener), token, true);
                aNew.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
                staticInstance.addToRequestQueue(aNew);

            }
        });
    }


    /**
     * On success the listener is called without a null check, so it must not be null. The language
     * is always "pt" here, unlike the calls that read the "language" preference.
     */
    public void postInfo( final String title, final String description, final String opt1, final String opt2, final String opt3, final String opt4, final int category, final Response.Listener listener) {

        final JSONObject object = new JSONObject();

        try {
            object.put("Title", title);
            object.put("Description", description);
            object.put("emp_id", 2239);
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
                ObjectRequest string = new ObjectRequest(Request.Method.POST, "https://backend.example/api/EventInfo/PostInfo", object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(null);
                    }
                }, errorListener("postInfo", listener), token, true);


                string.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(string);
            }
        });
    }


    public void likePost(int post_id, int user_id, final Response.Listener listener) {
        final String url = "https://backend.example/api/Feed/PostFeedLike?post_id=" +
                post_id +
                "&user_id=" + user_id;

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest aNew = new ObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("PostFeedLike", listener), token, true);
                // Like the feed, comment and delete calls, this keeps Volley's default retry
                // policy.
                staticInstance.addToRequestQueue(aNew);

            }
        });
    }


    public void deletePost(int post_id, int user_id, final Response.Listener listener) {
        final String url = "https://backend.example/api/Feed/DeleteFeedPost?event_id=" + EVENT_ID +
                "&user_id=" + user_id +
                "&post_id=" + post_id;

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                // This delete is sent as a GET with no body.
                ObjectRequest aNew = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("DeleteFeedPost", listener), token, true);

                staticInstance.addToRequestQueue(aNew);

            }
        });
    }


    public void dislikePost(int post_id, int user_id, final Response.Listener listener) {
        final String url = "https://backend.example/api/Feed/PostFeedDislike?post_id=" +
                post_id +
                "&user_id=" +
                user_id;

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest aNew = new ObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("PostFeedDislike", listener), token, true);
                staticInstance.addToRequestQueue(aNew);

            }
        });
    }


    /**
     * Unlike addNewPost, the user id in the body comes from the argument, not from the stored
     * preference.
     */
    public void commentPost(final int post_id, final int user_id, final String text, final Response.Listener listener) {
        final String url = "https://backend.example/api/Feed/PostFeedComment?post_id=" + post_id;

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
            jsonObject.put("text", text);
            jsonObject.put("employee_id", 2239);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest aNew = new ObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("PostFeedComment", listener), token, true);

                staticInstance.addToRequestQueue(aNew);

            }
        });
    }

    /**
     * A non-null url is used as it is, and fb is then ignored. isUpdate is only handed back to
     * iFacebook.
     */
    public void getFacebookFeed(final boolean isUpdate, String url, String fb, final IFacebook iFacebook) {
        final String finalUrl =
                (url == null) ? "https://graph.facebook.com/" + fb + "/feed?access_token=YOUR_FB_APP_ID|YOUR_FB_APP_SECRET&limit=20&fields=type,name,message,picture,link,from,description,created_time,object_id,source" : url;

        // Graph requests skip getToken and carry no backend token (null).
        StringRequest faceFeed = new StringRequest(Request.Method.GET, finalUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String res) {
                // A body that is not valid JSON is only logged, and iFacebook gets no call.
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
     * i comes back unchanged with the reply, so a reply that arrives out of order can still be
     * matched to its post.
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
     * Starts one sync per theme at page 0 with 20 records and no listener, so completion is not
     * reported. The first argument is "false" for Selfies, Parceiros, Informacoes and Contactos,
     * and "true" for the other three.
     */
    public void getAllInfosFirstTime() {

        final String[] themes = {"Parceiros","Posicoes","Informacoes","Contactos","Selfies","Loja","Live"};
        for (int i = 0; i != themes.length ; i++) {
            final String infoTheme = themes[i];
            if (infoTheme.equalsIgnoreCase("Selfies") || infoTheme.equalsIgnoreCase("Parceiros") || infoTheme.equalsIgnoreCase("Informacoes") || infoTheme.equalsIgnoreCase("Contactos")) {
                getUpdatesAndDeletesInfo("false", infoTheme, 0, 20, null);

            } else {
                getUpdatesAndDeletesInfo("true",infoTheme, 0, 20, null);
            }
        }
    }





    /**
     * Success reports null, and a 400 reports the server's "Message" string, so callers tell the
     * two apart by null. If the JSON cannot be built, the method returns without calling the
     * listener.
     */
    public void postTestimonyEventInfo( final String category, final String username, final String testimony, final String testimony_video_url, final Response.Listener listener) {

        final JSONObject json = new JSONObject();

        try {
            json.put("name", username);
            json.put("testimony", testimony);
            json.put("url", testimony_video_url);
            json.put("user_id", preferences.getInt("MYUSERID", -1));
            json.put("emp_id", 2239);
            Timber.w("empID " + 2239);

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

                ObjectRequest nome = new ObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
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
                        // With no network response, such as a timeout or no connection, the
                        // listener is never called.
                        if (error.networkResponse != null) {
                            String erro = new String(error.networkResponse.data);
                            Timber.e("Erro " + erro);
                            // After a 401, getTokenFromService is started and the listener gets
                            // null at once; this request is not resent.
                            if (error.networkResponse.statusCode == 401) {
                                getTokenFromService(listener);
                                if (listener != null) {
                                    listener.onResponse(null);
                                }
                            } else if (error.networkResponse.statusCode == 400) {
                                try {
                                    // If a 400 body is not JSON or has no "Message", the listener
                                    // is not called.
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
                                    listener.onResponse(null);
                                }

                            }
                        }

                    }
                }, token);
                nome.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(nome);

            }
        });
    }

    /**
     * Failures are only logged. The listener is called only on success, with null.
     */
    public void postNewPassword( final String pass, final Response.Listener listener) {

        final JSONObject json = new JSONObject();

        try {
            json.put("pass", pass);
            json.put("userId", preferences.getInt("MYUSERID", -1));
            json.put("empId", 2239);

        } catch (JSONException ex) {
            ex.printStackTrace();

            return;
        }

        getToken(new Response.Listener<String>() {
            @Override
            public void onResponse(final String token) {

                ObjectRequest nome = new ObjectRequest(Request.Method.POST, "https://backend.example/api/User/ChangePassword", json, new Response.Listener<JSONObject>() {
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
                nome.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(nome);

            }
        });
    }

}
