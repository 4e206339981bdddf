/*
 * onCreate wires the list and the button, then, only when online, shows the wait dialog and starts
 * loadPeople. loadPeople chains two back-office calls, friends first and people second, and fills
 * the shared friends set and people list. The adapter draws rows straight from those two
 * collections, and a row click toggles the set. saveFriends later turns the ticked people into a
 * JSON array for putFriends. The progress field is shared by showWait and dismissWait, and every
 * path that opens the dialog ends in a dismiss.
 */
package pt.aldalor.thesam.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

/**
 * The event's people (public users, minus the user) to follow on the friends map; the current
 * friends come ticked. The button saves the ticked ones as the user's friends, with the user
 * first while their tracing is allowed (TRACEVISIBLE 0, as at login). Opened with INFO_THEME it
 * then opens the friends map with it, so the map starts tracing; otherwise it closes back to the
 * map it came from, which reloads the friends on resume.
 */
public class ListPeople extends FragmentActivity {
    // Circle colours of the friends map (TraceFriendsMap), given to the friends in turn.
    private static final String[] COLOURS = {"YELLOW", "ORANGE", "RED", "PURPLE", "BROWN", "GREEN",
            "DARKGREEN", "BLUE", "DARKBLUE"};

    /**
     * Shared back-office client taken from App, used for the two loads and the save, all of which
     * answer through Volley listeners.
     */
    private BackOffice BO;
    private SharedPreferences preferences;
    /**
     * dismissWait nulls this after closing it, so a later dismissWait, such as the one in
     * onDestroy, does nothing.
     */
    private ProgressDialog progress;
    private ImageLoader imageLoader;
    private DisplayImageOptions optionsRounded;
    /**
     * Person objects in server order, without the user. A ListView position indexes straight into
     * this list.
     */
    private final List<JSONObject> people = new ArrayList<>();
    // ROW_IDs of the ticked people.
    private final Set<String> friends = new HashSet<>();
    private PeopleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_people);
        Utils.navigationBar(this, "AMIGOS");

        BO = App.getInstance().getBO();
        preferences = App.getInstance().getPreferences();

        imageLoader = ImageLoader.getInstance();
        // The image loader is process-wide, and it is initialised here only if no earlier screen
        // has done so.
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // The loader's rounded displayer with a radius of 50 px, caching in memory and on disc.
        // RGB_565 decodes with two bytes per pixel instead of four.
        optionsRounded = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        adapter = new PeopleAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listPeople);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the row. remove returns false when the id was not ticked, so it is added
                // instead. For example, id "12" ticked becomes unticked, and unticked becomes
                // ticked.
                String rowId = people.get(position).optString("ROW_ID");
                if (!friends.remove(rowId))
                    friends.add(rowId);
                // Redraws the rows so their checkboxes show the new state of the set.
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.buttonSaveFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFriends();
            }
        });

        // The wait dialog is opened only when a load starts, because only the load's callbacks
        // dismiss it.
        if (Utils.isOnline(this)) {
            showWait();
            loadPeople();
        } else {
            Utils.showDialog(this, getString(R.string.no_internet), Utils.FINSIH_WITH_OK);
        }
    }

    /**
     * Friends first, then the people; a failure of either closes the screen after a message, so
     * a half-read list is never saved over the friends.
     */
    private void loadPeople() {
        // The friends arrive before any row exists, so every row is drawn already ticked or not
        // from its first draw.
        BO.getFriends(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // Any answer that is not a JSONArray, such as an error string or an object, is
                // treated as failure.
                if (!(response instanceof JSONArray)) {
                    showError();
                    return;
                }
                JSONArray array = (JSONArray) response;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject friend = array.optJSONObject(i);
                    // Entries that are not objects or that lack FRIEND_ID are skipped, and
                    // duplicates collapse in the set. optString gives the text form, so a numeric
                    // 12 becomes "12", the same form used for ROW_ID.
                    if (friend != null && friend.has("FRIEND_ID"))
                        friends.add(friend.optString("FRIEND_ID"));
                }

                // Nested inside the first callback, so the people request starts only after the
                // friends have been read.
                BO.getPublicUsersForMap(new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        if (!(response instanceof JSONArray)) {
                            showError();
                            return;
                        }
                        // MYUSERID is stored as an int. Appending "" gives the text that optString
                        // returns for ROW_ID, so 42 becomes "42". When no id is stored it becomes
                        // "-1".
                        String myId = preferences.getInt("MYUSERID", -1) + "";
                        JSONArray array = (JSONArray) response;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject person = array.optJSONObject(i);
                            // Entries without ROW_ID are dropped, because ticking, drawing and
                            // saving all key on it.
                            if (person != null && person.has("ROW_ID") && !myId.equals(person.optString("ROW_ID")))
                                people.add(person);
                        }
                        // Only this success path dismisses the wait here; both failure paths go
                        // through showError.
                        adapter.notifyDataSetChanged();
                        dismissWait();
                    }
                });
            }
        });
    }

    private void saveFriends() {
        JSONArray array = new JSONArray();
        try {
            // The default is -1 when the key is unset, so the user is then left out. The user's
            // entry holds the literal string "null" as its colour, not a JSON null.
            if (preferences.getInt("TRACEVISIBLE", -1) == 0) {
                JSONObject me = new JSONObject();
                me.put("friend_id", preferences.getInt("MYUSERID", -1));
                me.put("PICTURE", preferences.getString("USER_PROFILE_IMG", "null"));
                me.put("colour", "null");
                array.put(me);
            }
            // count moves on only for ticked people, so colours follow friend order: the 1st
            // friend gets YELLOW, the 9th DARKBLUE and the 10th YELLOW again (9 % 9 = 0).
            int count = 0;
            for (JSONObject person : people) {
                if (friends.contains(person.optString("ROW_ID"))) {
                    JSONObject friend = new JSONObject();
                    // getInt throws if ROW_ID is not numeric. The catch then ends the loop, and
                    // the array still goes to putFriends holding only the entries added before the
                    // failure.
                    friend.put("friend_id", person.getInt("ROW_ID"));
                    // An absent picture becomes the literal string "null", as for the user's
                    // entry.
                    friend.put("PICTURE", person.optString("PICTURE", "null"));
                    friend.put("colour", COLOURS[count++ % COLOURS.length]);
                    array.put(friend);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Kept up until putFriends answers, and dismissed first thing in its callback.
        showWait();
        BO.putFriends(array, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                dismissWait();
                // The string "error" is the only answer treated as failure; any other answer
                // counts as saved.
                if ("error".equals(response)) {
                    Utils.getDialog(ListPeople.this, getString(R.string.error_message), null);
                    return;
                }
                // The theme is only passed along unchanged to TraceFriendsMap.
                String theme = getIntent().getStringExtra("INFO_THEME");
                if (theme != null) {
                    Intent intent = new Intent(ListPeople.this, TraceFriendsMap.class);
                    intent.putExtra("INFO_THEME", theme);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                // Runs whether or not the map was opened, so this screen never stays under it.
                finish();
            }
        });
    }

    private void showError() {
        dismissWait();
        Utils.showDialog(this, getString(R.string.error_message), Utils.FINSIH_WITH_OK);
    }

    private void showWait() {
        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        // Back cannot close the dialog; only dismissWait does.
        progress.setCancelable(false);
        progress.show();
        // After show(), which installs the dialog's own layout.
        progress.setContentView(R.layout.wait);
    }

    private void dismissWait() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog still showing, so it does not outlive the activity's window.
        dismissWait();
        super.onDestroy();
    }

    /**
     * Reads the outer people list and friends set directly, so calling notifyDataSetChanged after
     * changing either one is enough to refresh it.
     */
    private class PeopleAdapter extends BaseAdapter {
        private final Context context;

        PeopleAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return people.size();
        }

        @Override
        public Object getItem(int position) {
            return people.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is. Every field below is set again because it may
            // still show another person.
            if (v == null) {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.row_list_people, parent, false);
            }

            JSONObject person = people.get(position);
            ((TextView) v.findViewById(R.id.lblListItem)).setText(person.optString("NAME"));
            // A missing PICTURE gives "" to the loader.
            imageLoader.displayImage(person.optString("PICTURE"), (ImageView) v.findViewById(R.id.lblImageItem), optionsRounded);

            // The row click ticks, so the box only shows the state.
            CheckBox check = (CheckBox) v.findViewById(R.id.checkPeople);
            check.setClickable(false);
            check.setFocusable(false);
            // The tick comes only from the set, so a recycled row never keeps another person's
            // tick.
            check.setChecked(friends.contains(person.optString("ROW_ID")));
            return v;
        }
    }
}
