package pt.aldalor.thesam.services;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemBeacon;
import pt.aldalor.thesam.beacons.BeaconsMonitoringService;
import pt.aldalor.thesam.services.object_requests.ArrayRequest;
import pt.aldalor.thesam.services.object_requests.ObjectRequest;
import pt.aldalor.thesam.services.object_requests.StringRequest;

import timber.log.Timber;

/**
 * Every call fetches a token first through getToken and passes it as the last argument of the
 * request, so no request goes out until that callback fires.
 */
public class BackOffice {

    public static int EVENT_ID = 2108;
    private Context context;
    private App staticInstance;
    private SharedPreferences preferences;
    /**
     * Volley adds timeout × multiplier to the timeout on each retry, so a multiplier of 1 doubles
     * it: socketTimeout t gives t, 2t, 4t and 8t over the first try and three retries.
     */
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,3,(float)1);
    private BDHelper db;

    /**
     * Stores the returned profile in preferences and calls the listener with the user id as a
     * string.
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
            public void onResponse(Object o) {
                ObjectRequest getUser = new ObjectRequest(Request.Method.POST, url, user, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stays -1 if ROW_ID cannot be read, so the listener gets "-1" then. If a
                        // later field fails, the listener gets the real id, but apply() is skipped
                        // and nothing is saved.
                        int userId = -1;
                        try {
                            userId = response.getInt("ROW_ID");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userId);
                            // Keeps only the first and last words of the name, e.g. "Ana Maria
                            // Silva" becomes "Ana Silva". A single word is kept as is.
                            String [] names = (response.getString("NAME").split("\\s+"));
                            String firstNameAndLast = names[0];
                            if (names.length > 1)
                                firstNameAndLast += " "+ names[names.length - 1];
                            editor.putString("MYUSERNAME", firstNameAndLast);
                            editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                            editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                            editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                            editor.putString("MYUSEREMAIL", email);
                            // getString turns a JSON null into the text "null", so this comparison
                            // is how a missing value is detected.
                            if (!response.getString("X_VARCHAR_1").equals("null")) {
                                editor.putBoolean("CHANGED_PASSWORD", response.getBoolean("X_VARCHAR_1"));
                            }
                            editor.putInt("TRACEVISIBLE", response.getInt("TRACED"));
                            // A null FRONTAL is stored as 0, so readers of the preference always
                            // find an int.
                            if (!response.getString("FRONTAL").equals("null"))
                                editor.putInt("FRONTAL",response.getInt("FRONTAL"));
                            else editor.putInt("FRONTAL",0);

                            editor.putString("USER_PROFILE_IMG", response.getString("PICTURE"));
                            editor.putBoolean("FIRSTTIMEMAP", true);
                            // apply() updates the in-memory preferences at once, so putFriends
                            // below already reads the new MYUSERID. It must stay before that call.
                            editor.apply();
                            Timber.w("TRACED " + preferences.getInt("TRACEVISIBLE", -1));
                            // Codes are requested only once a registration id has been stored.
                            if (preferences.getString("registration_id", null) != null)
                                getCodesByUser(userId, null);
                            // When TRACED is 0 the user is sent to putFriends as an entry of its
                            // own list, with the text "null" for a missing picture and for the
                            // colour.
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
                        // Called even when parsing failed, with the id as far as it was read.
                        if (listener != null) {
                            listener.onResponse("" + userId);
                        }
                    }
                }, errorListener("getLoginUser", listener), (String) o);
                staticInstance.addToRequestQueue(getUser);
            }
        });
    }

    /**
     * Applies server-side beacon deletions and updates since the stored date to the local
     * database, and to the monitoring service when it runs.
     */
    public void getUpdatesAndDeletesBeacons(final Response.Listener listener) {
        // local date get from preferences, the date changes every time the method is called
        // in order to receive data only once
        final String date = preferences.getString("beaconData", "2004-02-11T00:00:00.000Z");
        final String url = "https://backend.example/api/Beacons/GetUpdatesAndDeletes?event_id=" + EVENT_ID + "&date=" + date;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                StringRequest beacons = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {
                        Log.w("LOG", url + " response: " + res);
                        // The database helper is created on first use and kept for later calls.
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
                                        BeaconsMonitoringService.getInstance().removeMonitoringBeacon(item.getString("UUID"), item.getString("MINOR"), item.getString("MAJOR"), db);
                                        Log.e("BEACON", "Fiz delete com serviço a correr");
                                    }
                                    // Deletes only beacons that are stored, so a deletion the
                                    // server repeats does nothing.
                                    if (db.getBeacon(item.getString("UUID"), item.getString("MINOR"), item.getString("MAJOR")) != null) {
                                        db.deleteBeacon(item.getString("UUID"), item.getString("MINOR"), item.getString("MAJOR"));
                                    }
                                }
                            }
                            JSONArray updates = response.getJSONArray("updates");
                            if (updates.length() > 0) {
                                for (int i = 0; i < updates.length(); i++) {
                                    // Each update has its own try, so one bad entry does not stop
                                    // the rest of the list.
                                    try {
                                        JSONObject item = updates.getJSONObject(i);
                                        ItemBeacon newItem = getItemBeacon(item);
                                        if (db.getBeacon(newItem.getBeaconId(), newItem.getMinor(), newItem.getMajor()) != null) {
                                            ItemBeacon oldBeacon = db.getBeacon(newItem.getBeaconId(), newItem.getMinor(), newItem.getMajor());
                                            // The region id is read before createOrUpdate
                                            // overwrites the row, so the service can find the
                                            // region it already monitors.
                                            final String identifier = oldBeacon.getRegionId();
                                            db.getBeaconDao().createOrUpdate(newItem);
                                            if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                                BeaconsMonitoringService.getInstance().updateMonitoringBeacon(identifier, newItem);
                                                Log.e("BEACON", "Fiz update com serviço a correr");
                                            }
                                        } else {
                                            db.getBeaconDao().createOrUpdate(newItem);
                                            if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                                BeaconsMonitoringService.getInstance().addMonitoringBeacon(newItem);
                                                Log.e("BEACON", "Fiz add com serviço a correr");
                                            }
                                        }
                                        // Clears the processed entry. The loop does not read index
                                        // i again.
                                        updates.put(i, null);
                                    } catch (final Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            String newDate = response.getString("date");
                            Log.e("beaons", "Beacons date: " + newDate);
                            // The date only advances when every step above parsed. After an error
                            // the next call asks again from the old date.
                            if (newDate != null && !newDate.equals("null")) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("beaconData", newDate);
                                // commit() writes synchronously, so the new date is on disk before
                                // the listener runs.
                                editor.commit();
                            }

                            listener.onResponse(null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getUpdatesAndDeletesBeacons", listener), (String) o);
                beacons.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(beacons);
            }
        });
    }

    /**
     * Registers a user from a social network login and stores the returned profile the same way
     * the login does.
     */
    public void postUserSocialNet (final String name, final String email, final int traced, final String picture, final Response.Listener listener){
        final JSONObject user = new JSONObject();
        try {
            user.put("EVENT_ID", EVENT_ID);
            user.put("CREATED_BY", 2239);
            user.put("NAME", name);
            user.put("EMAIL", email);
            user.put("TRACED", traced);
            user.put("LOCATION_ID", 5);
            user.put("PLATFORM", "android");
            // With no stored registration id the value is null, and put() with null drops the key,
            // so CODE is left out. The same holds for a null picture.
            user.put("CODE", preferences.getString("registration_id", null));
            user.put("PICTURE", picture);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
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
                                    if (!response.getString("FRONTAL").equals("null")) {
                                        Timber.w("postUserSocialNet, O meu frontal nao é null");
                                        editor.putInt("FRONTAL", response.getInt("FRONTAL"));
                                    } else {
                                        Timber.w("postUserSocialNet, O meu frontal null");
                                        editor.putInt("FRONTAL", 0);
                                    }
                                    editor.putBoolean("FIRSTTIMEMAP", true);
                                    editor.apply();
                                    // Here the listener is told before the own-friend entry is
                                    // saved, while the login saves first and calls it last.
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
                        }, errorListener("postUserSocialNet", listener),(String ) o);
                postUser.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postUser);
            }
        });
    }

    /**
     * coordinate must not be null, since it is read before the body is built.
     */
    public void postCoordinate(final LatLng coordinate, final Response.Listener listener){
        final JSONObject jsonObj = new JSONObject();
        Timber.w("coordinates " + coordinate.latitude + " " + coordinate.longitude);
        try {
            jsonObj.put("EVENT_ID",EVENT_ID);
            jsonObj.put("CREATED_BY",2239);
            // Sends 0 as the user id when none is stored.
            jsonObj.put("USERS_ID",preferences.getInt("MYUSERID",0));
            jsonObj.put("LATITUDE",coordinate.latitude);
            jsonObj.put("LONGITUDE",coordinate.longitude);

        } catch (JSONException e) {
            // The request is still sent after a JSON error, with whatever fields were put.
            e.printStackTrace();
        }
        Timber.w("coordinatesJSON " + jsonObj);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                final String url = "https://backend.example/api/Time/PostTime";
                ObjectRequest pc = new ObjectRequest(Request.Method.POST, url, jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Timber.e("postCoordinate response: " + response);
                                if (listener != null)
                                    listener.onResponse(null);
                            }
                        }, errorListener("postCoordinate", listener), (String) o);
                pc.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(pc);
            }
        });
    }

    public void getFriends(final Response.Listener listener){
        // -1 goes into the URL when no user is stored.
        int userId = preferences.getInt("MYUSERID", -1);
        Timber.w(" USERID: " + userId);
        final String url = "https://backend.example/api/Friend/GetFriendsV2/" + userId + "?eventId=" + EVENT_ID;
        Timber.w(" URL: " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                // An empty array is passed on as it is, while the coordinate lookups below pass
                // null for it.
                ArrayRequest friends = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getFriends response: " + response.length());
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getFriends", listener), (String) o);
                friends.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(friends);
            }
        });
    }

    public void getFriendsWithCoordinates(final Response.Listener listener) {
        int userId = preferences.getInt("MYUSERID", -1);
        final String url = "https://backend.example/api/Friend/GetFriendsWithCoordV2/" + userId + "?eventId=" + EVENT_ID;
        Timber.w(" URL: " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                ArrayRequest friends = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getFriendsWithCoordinates response: " + response.length());
                        // Listeners get null for an empty result, so they only need to test for
                        // null.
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
                }, errorListener("getFriendsWithCoordinates", listener), (String) o);
                friends.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(friends);
            }
        });
    }

    public void getPublicUsersCoordinates(final Response.Listener listener) {
        final String url = "https://backend.example/api/User/GetPublicUsersCoordsV2/" + EVENT_ID;
        Timber.w(" URL: " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                ArrayRequest friends = new ArrayRequest(url, new Response.Listener<JSONArray>() {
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
                }, errorListener("getPublicUsersCoordinates", listener), (String) o);
                // Shorter than the shared policy: 5000 ms, then one retry at 10000 ms, about 15 s
                // at most.
                friends.setRetryPolicy(new DefaultRetryPolicy(5000,1,(float)1));
                staticInstance.addToRequestQueue(friends);
            }
        });
    }

    public void getTraceUser(final Response.Listener listener) {
        int userId = preferences.getInt("MYUSERID", -1);
        final String url = "https://backend.example/api/User/GetTraceUser/" + userId;

        Timber.w(" URL: " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                ObjectRequest friends = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getTraceUser response: " + response);
                        try {
                            // The "result" field is stored as the trace visibility.
                            preferences.edit().putInt("TRACEVISIBLE", response.getInt("result")).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("getTraceUser", listener), (String) o);
                friends.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(friends);
            }
        });
    }

    /**
     * Each entry of array uses the fields built at login: friend_id, PICTURE and colour. The URL
     * and OWNER_ID use the stored MYUSERID, -1 if none.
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
            public void onResponse(Object o) {
                ObjectRequest pf = new ObjectRequest(Request.Method.PUT, url, obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("putFriends response: " + response);
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    }
                }, errorListener("putFriends", listener), (String) o);
                pf.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(pf);
            }
        });
    }

    public void getPublicUsersForMap (final Response.Listener listener) {
        final String url = "https://backend.example/api/User/GetPublicUsersV2/" + EVENT_ID;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                ArrayRequest publicUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getPublicUsers response: " + response.length());
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener("getPublicUsersForMap", listener), (String) o);
                publicUsers.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(publicUsers);
            }
        });
    }

    /**
     * Reloads the stored profile from the server. Unlike the login, FRONTAL and FIRSTTIMEMAP are
     * left as they are.
     */
    public void getUsersById(final Response.Listener listener) {
        int userId = preferences.getInt("MYUSERID", -1);
        final String url = "https://backend.example/api/User/GetUserByIdV2/" + userId + "?admin=false";
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                ObjectRequest userObj = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // length() of a JSONObject is the number of its keys, not a count of
                        // users.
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
                            // The listener is only called when every field parsed. On a JSON error
                            // it is never called.
                            if (listener != null)
                                listener.onResponse(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getUsersById", listener), (String) o);
                userObj.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }
}
