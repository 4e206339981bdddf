/*
 * Map screen that, for users whose REGISTADO preference is set, plots friends' last reported
 * positions as markers and lets them open the friends list or switch on tracing. onResume starts
 * the refresh: startShowTraceUsers clears the markers, asks BO for a token and then for friends
 * with coordinates. getPointParse turns each JSON entry into an addNewMarker call that carries
 * either a picture or a colour circle. The list-people button follows the online state, the event
 * date and registration, and the network callbacks update it again. Opening with an INFO_THEME
 * extra makes setLayout try to switch tracing on at once.
 */
package pt.aldalor.thesam.map;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class TraceFriendsMap extends MapAbstract {
    private boolean afterTrace;
    private ImageView listPeopleButton;

    /**
     * Colour names as sent in a friend's COLOUR field, mapped to circle assets; a name not in the
     * map gives null from get, and that null is passed on as the marker image.
     */
    private static final Map<String, String> circles = createCircles();
    private JSONArray friends;

    private static Map<String, String> createCircles() {
        Map<String, String> maps = new TreeMap<>();
        maps.put("YELLOW", "Maps/circle0.png"); // 0
        maps.put("ORANGE", "Maps/circle1.png"); // 1
        maps.put("RED", "Maps/circle2.png"); // 2
        maps.put("PURPLE", "Maps/circle3.png"); // 3
        maps.put("BROWN", "Maps/circle4.png"); // 4
        maps.put("GREEN", "Maps/circle5.png"); // 5
        maps.put("DARKGREEN", "Maps/circle6.png"); // 6
        maps.put("BLUE", "Maps/circle7.png"); // 7
        maps.put("DARKBLUE", "Maps/circle8.png"); // 8

        return maps;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // Any non-null INFO_THEME extra marks this launch as coming after a trace choice;
        // setLayout reads the flag to try enabling tracing.
        afterTrace = (extras != null) && (extras.getString("INFO_THEME") != null);

        listPeopleButton = getButton(view, R.id.buttonShowTrace);

        Timber.e("AFTER TRACE 1 " + afterTrace);
    }

    @Override
    protected Context setContext() {
        return this;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setLayout() throws Exception {
        super.setLayout();
        // For registered users the help dialog hides the trace row while TRACEVISIBLE is 2 (also
        // the default when the key is absent) and shows the show-friends row; onResume repeats the
        // same logic on the first visit.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog tutorial = new Dialog(TraceFriendsMap.this);
                tutorial.requestWindowFeature(Window.FEATURE_NO_TITLE);
                tutorial.setContentView(R.layout.mapa_tutorial);
                tutorial.setCancelable(true);

                if (preferences.getBoolean("REGISTADO", false)) {
                    TableRow tutorial_trace = (TableRow) tutorial.findViewById(R.id.tutorial_trace);
                    if (preferences.getInt("TRACEVISIBLE", 2) == 2) {
                        tutorial_trace.setVisibility(View.GONE);
                    } else {
                        tutorial_trace.setVisibility(View.VISIBLE);
                    }

                    TableRow tutorial_show_friends = (TableRow) tutorial
                            .findViewById(R.id.tutorial_show_friends);
                    tutorial_show_friends.setVisibility(View.VISIBLE);
                }

                tutorial.show();

                tutorial.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        tutorial.dismiss();
                    }
                });
            }
        });

        // The list-people button is active only while the event date has not passed and the device
        // is online; in that case unregistered users get no button, while offline or after the
        // event it stays visible but greyed and disabled.
        if (!Utils.dateEventPassed() && Utils.isOnline(this)) {
            if (preferences.getBoolean("REGISTADO", false)) {

                listPeopleButton.setVisibility(View.VISIBLE);
                listPeopleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A non-cancelable wait dialog is shown before ListPeople starts and is
                        // kept in the progress field; onResume dismisses it when the device is
                        // offline.
                        progress = new ProgressDialog(TraceFriendsMap.this);
                        progress.setIndeterminate(true);
                        progress.setCancelable(false);
                        progress.show();
                        progress.setContentView(R.layout.wait);

                        Intent intent = new Intent(TraceFriendsMap.this, ListPeople.class);

                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in,
                                android.R.anim.fade_out);

                    }
                });
            } else {
                listPeopleButton.setVisibility(View.GONE);
            }
        } else {

            listPeopleButton.setColorFilter(getResources().getColor(R.color.disabled));
            listPeopleButton.setEnabled(false);
            listPeopleButton.setVisibility(View.VISIBLE);

        }

        Timber.e("AFTER TRACE " + afterTrace);
        // Automatic enabling needs the user to be registered, not already inService, and
        // TRACEVISIBLE to be exactly 0; an absent key reads as -1 and never passes. If verifyGPS
        // fails, only checkGPS runs and inService stays false.
        if (afterTrace) {
            int permissionToTrace = preferences.getInt("TRACEVISIBLE", -1);
            if (preferences.getBoolean("REGISTADO", false) && !inService && permissionToTrace == 0) {
                if (verifyGPS()) {
                    startNotification();
                    Toast.makeText(this, "Trace enabled.", Toast.LENGTH_LONG).show();

                    inService = true;
                    checkGPS();
                    traceButton.setImageResource(R.drawable.bt_coord_notification);

                    // inService is also written to preferences under the same name.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("inService", inService);
                    editor.apply();
                } else {
                    checkGPS();
                }
            }
        }
    }

    /**
     * Marker removal sits in a catch so that a failure there does not stop the refresh from being
     * set up.
     */
    private synchronized void startShowTraceUsers() {

        try {
            if (markers != null) {
                removeMarkers();
                Timber.e("MARKERS LIMPO " + markers.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The token response is ignored and only triggers the friends request. A null friends
        // response clears the markers, the string "error" leaves the current markers in place, and
        // any other response is cast to JSONArray and replaces them.
        responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                BO.getFriendsWithCoordinates(new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {

                        if (response != null && !response.equals("error")) {
                            friends = (JSONArray) response;
                            Timber.e("getMyFriends");

                            if (markers != null) {
                                removeMarkers();
                            }

                            // Each friend is parsed on its own, so one bad entry is skipped
                            // without dropping the rest.
                            for (int i = 0; i < friends.length(); i++) {
                                try {
                                    getPointParse(friends.getJSONObject(i));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (response == null && markers != null) {
                            removeMarkers();
                        }
                    }
                });
            }
        };

        // When offline nothing is requested and startTimer is not called.
        if (Utils.isOnline(this)) {
            BO.getToken(responseListener);
            startTimer();
        }
    }

    /**
     * A missing key or an unparseable LAST_UPDT throws inside the try, and that friend gets no
     * marker. Example: FLAG 1 with no PICTURE and COLOUR "RED" gives "Maps/circle2.png" with
     * isColour true; FLAG 0 gives the inactive circle whatever the colour or picture.
     */
    @SuppressWarnings("deprecation")
    private void getPointParse(JSONObject friend) {
        try {

            Timber.i("-------------------------------------------------");
            String lastUpd = friend.getString("LAST_UPDT");
            long lastTime = BO.formatMyDate(lastUpd).getTime();
            int flag = friend.getInt("FLAG");

            Timber.i("friend.getString(LAST_UPDT) - " + lastUpd);
            Timber.w("flag: " + flag);

            String color;
            boolean isColour;
            if (flag == 1) {
                // A PICTURE holding the text null, in any letter case, counts as absent and falls
                // back to the colour circle; isColour false marks color as the PICTURE value
                // rather than a circle asset.
                if (friend.has("PICTURE") && !friend.getString("PICTURE").equalsIgnoreCase("null")) {
                    color = friend.getString("PICTURE");
                    isColour = false;
                    Timber.w("picture (color false): " + color);
                } else {
                    color = circles.get(friend.getString("COLOUR"));
                    isColour = true;
                    Timber.w("color true: " + color);
                }
            } else {
                color = "Maps/circle_ina.png";
                isColour = true;
                Timber.w("color true: " + color);
            }

            String name;
            String id = friend.getString("FRIEND_ID");
            name = friend.getString("USERNAME");

            double lat = friend.getDouble("LATITUDE");
            double lng = friend.getDouble("LONGITUDE");

            Timber.w("name: " + name);
            Timber.w("lat: " + lat);
            Timber.w("lng: " + lng);

            // The time passed is LAST_UPDT parsed by BO.formatMyDate and then formatted by
            // BO.formatMyHour.
            addNewMarker(id, name, BO.formatMyHour(lastTime), color, new LatLng(lat, lng), isColour);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        if (Utils.isOnline(this)) {

            Timber.w("estou com net no onresume");
            // The first-visit flag is cleared before the tutorial is shown, so the tutorial does
            // not appear automatically again, even if this dialog is cancelled.
            if (preferences.getBoolean("FIRSTTIMEMAP", true)) {
                Timber.w("FIRSTIMEMAP", "ENTREI PELA PRIMEIRA VEZ");

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("FIRSTTIMEMAP", false);
                editor.apply();

                final Dialog tutorial = new Dialog(this);
                tutorial.requestWindowFeature(Window.FEATURE_NO_TITLE);
                tutorial.setContentView(R.layout.mapa_tutorial);

                tutorial.setCancelable(true);

                if (preferences.getBoolean("REGISTADO", false)) {
                    TableRow tutorial_trace = (TableRow) tutorial.findViewById(R.id.tutorial_trace);
                    if (preferences.getInt("TRACEVISIBLE", 2) == 2) {
                        tutorial_trace.setVisibility(View.GONE);
                    } else {
                        tutorial_trace.setVisibility(View.VISIBLE);
                    }

                    TableRow tutorial_show_friends = (TableRow) tutorial
                            .findViewById(R.id.tutorial_show_friends);
                    tutorial_show_friends.setVisibility(View.VISIBLE);
                }

                tutorial.show();

                tutorial.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        tutorial.dismiss();
                    }
                });
            }

            // Only registered users load friend markers; others see the map without them.
            if (preferences.getBoolean("REGISTADO", false)) {
                startShowTraceUsers();
            }

        } else {

            // Offline, any wait dialog left from opening ListPeople is dismissed and cleared
            // before the internet dialog is shown.
            Timber.w("estou sem net");
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }

            showInternetDialog();

        }
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        // Regaining the network re-enables the button and restarts the timer only for registered
        // users; for others only the parent's handling runs.
        if (preferences.getBoolean("REGISTADO", false)) {
            listPeopleButton.setVisibility(View.VISIBLE);
            listPeopleButton.setColorFilter(getResources()
                    .getColor(android.R.color.transparent));
            listPeopleButton.setEnabled(true);

            startTimer();
        }
    }

    @Override
    public void onNetworkUnavailable() {
        super.onNetworkUnavailable();
        // Losing the network greys, disables and shows the button whether or not the user is
        // registered.
        listPeopleButton.setColorFilter(getResources().getColor(R.color.disabled));
        listPeopleButton.setEnabled(false);
        listPeopleButton.setVisibility(View.VISIBLE);
    }
}
