/*
 * Shows a list of other users fetched from the back office, each row with a rounded photo, a name
 * and buttons to dial or email, and opens a detail screen for a tapped row. onCreateView builds
 * the image options, the empty allUsers list, an adapter over that same list and a blocking wait
 * dialog. onViewCreated then calls prepareListData, whose response callback fills allUsers,
 * refreshes the adapter and dismisses the dialog. The adapter is an inner class that reads the
 * fragment's imageLoader and optionsRounded, so these must be set before any row is drawn.
 */
package pt.aldalor.thesam.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

public class Networking extends ListFragment {

    private OrderAdapter listAdapter;
    /**
     * Wait dialog that stays up until the answer comes, the device is found offline, or the user
     * cancels it; onDestroyView also closes it.
     */
    private ProgressDialog progress;
    private BackOffice BO;

    private ImageLoader imageLoader;
    private DisplayImageOptions optionsRounded;
    /**
     * Rows shown by the adapter. The same list instance is handed to OrderAdapter, so adding to it
     * and then calling notifyDataSetChanged is how new rows appear; assigning a new list without a
     * new adapter would leave the screen showing the old one.
     */
    private List<User> allUsers;

    /**
     * Adapter over a list of User. The position doubles as the row id, and a null list counts as
     * empty for getCount and getItem.
     */
    public class OrderAdapter extends BaseAdapter {
        private final List<User> items;
        private final Context context;

        public OrderAdapter(Context context, List<User> items) {
            this.context = context;
            this.items = items;
        }

        public List<User> getData() {
            return items;
        }

        @Override public int getCount() { return items != null ? items.size() : 0; }

        @Override public Object getItem(int position) { return items != null ? items.get(position) : null; }

        @Override public long getItemId(int position) { return position; }

        /**
         * A recycled row may arrive as convertView, so every view in it is reset for the current
         * user: photo, name, phone visibility and both click listeners. Leaving any of these out
         * would show the previous user's data in a reused row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_details_networking, parent, false);
            }

            final User item = items.get(position);

            ImageView circleIV = (ImageView) v.findViewById(R.id.lblImageItem);
            // The picture URL is loaded through the fragment's shared loader with the rounded
            // options built in onCreateView.
            imageLoader.displayImage(item.getPicture(), circleIV, optionsRounded);

            ImageView telephone = (ImageView) v.findViewById(R.id.listPeopleTelephone);
            ImageView email = (ImageView) v.findViewById(R.id.listPeopleEmail);

            TextView txtListChild = (TextView) v.findViewById(R.id.lblListItem);
            txtListChild.setText(item.getName());

            // The phone button only shows when Option3 holds something. Null, empty and the text
            // "null" (which a JSON null becomes through getString) all hide it.
            if(item.getOption3() != null && !item.getOption3().equals("null") && !item.getOption3().equals(""))
                telephone.setVisibility(View.VISIBLE);
            else
                telephone.setVisibility(View.GONE);

            // The listener captures this row's final item, so a tap uses the user drawn into the
            // row most recently. ACTION_DIAL opens the dialer with tel:<Option3> filled in and
            // does not place the call.
            telephone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + item.getOption3()));
                    startActivity(intent);
                }
            });

            // Email is offered on every row, whatever the address holds.
            email.setVisibility(View.VISIBLE);
            email.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The message/rfc822 type asks for mail-capable apps. With none installed,
                    // startActivity throws ActivityNotFoundException, which is caught below and
                    // shown as a toast.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] {item.getEmail()});
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    i.setType("message/rfc822");

                    try {
                        startActivity(Intent.createChooser(i, getString(R.string.info_mail_chooser)));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return v;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_networking, container, false);

        // All setup runs on a first creation, and again when the fragment comes back from saved
        // state (e.g. a rotation), whose new instance has none of these fields. The adapter is
        // attached here, before onViewCreated starts the request that fills allUsers.
        if(savedInstanceState == null || allUsers == null) {
            // The loader is a process-wide singleton; it is initialised with default settings
            // before the adapter can draw a row.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

            // 50 is the corner radius in pixels. RGB_565 stores two bytes per pixel and has no
            // alpha, half the memory of ARGB_8888.
            optionsRounded = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(50))
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            allUsers = new ArrayList<>();
            BO = App.getInstance().getBO();

            // Back cancels the dialog but a touch outside it does not. setContentView comes after
            // show because the dialog builds its own layout when first shown and would otherwise
            // replace the wait layout.
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            progress.setContentView(R.layout.wait);
            // Cancelling gives up on the whole screen by finishing the host activity, not just
            // this fragment.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progress.dismiss();
                    getActivity().finish();
                }
            });

            setListAdapter(new OrderAdapter(getActivity(), allUsers));
        }

        // The title bar is set on every view creation, outside the setup block.
        Utils.navigationBar(view, getString(R.string.networking), getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView on every view creation, so the request always starts after the
        // adapter and dialog exist. A view rebuilt from the back stack has no saved state, so it
        // gets a fresh list and a fresh request.
        prepareListData();
    }

    @Override
    public void onDestroyView() {
        // The dialog goes with the view, so none is left over the screen that follows, or attached
        // to a closed activity when the answer comes.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        User item = (User) getListView().getAdapter().getItem(position);

        // UserDetail reads these exact keys, so renaming one means renaming it there too. Option1,
        // Option2 and Option3 travel as "empresa", "cargo" and "telefone".
        Bundle bundle = new Bundle();
        bundle.putString("nome", item.getName());
        bundle.putString("empresa", item.getOption1());
        bundle.putString("cargo", item.getOption2());
        bundle.putString("foto", item.getPicture());
        bundle.putString("email", item.getEmail());
        bundle.putString("telefone", item.getOption3());

        // The host must be MainActivity, or the cast that hands this fragment to
        // performTransaction throws ClassCastException.
        UserDetail info = new UserDetail();
        info.setArguments(bundle);

        ((MainActivity)getActivity()).performTransaction(info);
    }

    /**
     * Requests the public users when online and fills allUsers from the JSON array answer;
     * offline, it only closes the dialog and the list stays empty. No paging or limit is applied:
     * every array element becomes a row unless it fails parsing or is the current user.
     */
    private void prepareListData() {
        if(Utils.isOnline(getActivity())) {
            BO.getPublicUsersForMap(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // The screen may be gone before the answer comes (back cancels the load and
                    // closes the activity, a rotation makes a new one); its list is then left.
                    if (!isAdded())
                        return;
                    // Any answer other than a JSONArray adds nothing, but it still falls through
                    // to close the dialog.
                    if (response != null && response instanceof JSONArray) {

                        for (int i = 0; i < ((JSONArray)response).length(); i++) {
                            try {
                                // Each field uses getString, which throws when a key is missing.
                                // The catch then drops only that element, and the loop goes on
                                // with the next one.
                                JSONObject item = ((JSONArray)response).getJSONObject(i);

                                User detail = new User();
                                detail.setId(item.getString("ROW_ID"));
                                detail.setName(item.getString("NAME"));
                                detail.setEmail(item.getString("EMAIL"));
                                detail.setOption1(item.getString("X_VARCHAR_1")); // empresa
                                detail.setOption2(item.getString("X_VARCHAR_2")); // cargo
                                detail.setOption3(item.getString("X_VARCHAR_3")); // numero de telefone
                                detail.setFrontal(item.getString("FRONTAL"));
                                detail.setPicture(item.getString("PICTURE"));

                                // Skips the current user: the stored MYUSERID is turned into text
                                // and compared with ROW_ID. For example, a stored 42 becomes "42"
                                // and hides that row. With no stored id the text is "-1", which
                                // matches only a row whose ROW_ID is "-1".
                                if(!detail.getId().equals(App.getInstance().getPreferences().getInt("MYUSERID", -1) + "")) {
                                    allUsers.add(detail);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ((OrderAdapter)getListView().getAdapter()).notifyDataSetChanged();
                    }

                    // Every response reaches this point whatever its type, so the screen is
                    // released once an answer arrives.
                    if(progress != null)
                        progress.dismiss();
                }
            });
        } else if(progress != null) {
            progress.dismiss();
        }
    }
}
