/*
 * Shows the list of 360 images stored in the local database and refreshes it from the back office.
 * When the view is created, rows already in the database are shown at once, and an update request
 * starts if the device is online. A null reply from the back office counts as success: the
 * database is read again and handed to the adapter. Tapping a row opens ImageDetail360 with the
 * stored file path; if there is no path yet, the file is fetched first. The progress dialog,
 * adapter and swipe layout are fields shared by the lifecycle methods, the network callbacks and
 * the adapter.
 */
package pt.aldalor.thesam.images360;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemFile360;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

public class DetailedList360 extends ListFragment {

    private Activity activity;

    /**
     * This group id is sent to getFilesByTheme to choose which files to fetch.
     */
    private String IMAGES_360_GROUP_ID = "17";

    private OrderAdapterImages360 orderAdapter;

    /**
     * The dialog is built in onCreateView and replaced on each row tap. It may be dismissed by
     * either network callback, by getView or by showInternetDialog, so every use is null-checked.
     */
    private ProgressDialog progress;

    private BackOffice BO;

    //for image loading
    protected DisplayImageOptions options;
    private ImageLoader imageLoader;
    private SwipeRefreshLayout swipeLayout;

    public DetailedList360() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container, no view is built and the fragment shows nothing.
        if (container != null) {

            View v = inflater.inflate(R.layout.detailed_list, container, false);
            activity = getActivity();

            // The loader is a shared instance, and onDestroy destroys it. getView therefore
            // initialises it again if needed.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves thumbnail
            // memory. The drawables fill in when a row has no URI or loading fails.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_launcher)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();


            String theme = "FOTOGRAFIAS 360º";
            swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            BO = App.getInstance().getBO();

            // The progress field has not been built yet at this point, so this first update shows
            // no dialog. Its callback copes with that through null checks.
            if (Utils.isOnline(activity)) {
                update();
            } else {
                showInternetDialog();
            }

            Utils.navigationBar(v, theme, activity);
            setRefreshButton();

            progress = new ProgressDialog(container.getContext());
            progress.setIndeterminate(true);
            progress.setCancelable(false);


            // Rows already in the database are shown before the network reply arrives. If this
            // read throws, no adapter is set, and the update callback creates one later.
            BDHelper db = BDHelper.getHelper();
            List<ItemFile360> items;
            try {
                items = db.getItemFile360();

                orderAdapter = new OrderAdapterImages360(activity);
                orderAdapter.updateData(items);

                setListAdapter(orderAdapter);

            } catch (SQLException e) {
                e.printStackTrace();
            }

            return v;
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Dividers are removed so that the row layouts alone set the spacing.
        getListView().setItemsCanFocus(true);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                try {
                    // The top offset is 0 when the list has no children. Pull-to-refresh is
                    // enabled only when the first item is visible and its top edge is not scrolled
                    // above the list. For example, firstVisibleItem 0 with a top of -12 disables
                    // it, so dragging down scrolls the list instead of refreshing.
                    int topRowVerticalPosition = (getListView() == null || getListView().getChildCount() == 0) ? 0
                            : getListView().getChildAt(0).getTop();
                    swipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                } catch (Exception ex) {

                }
            }
        });


    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The row object comes from the adapter and is then read again by id, so that a path saved
        // after the list was loaded is seen.
        ItemFile360 clickedItem = (ItemFile360) getListView().getItemAtPosition(position);
        final ItemFile360 item = BDHelper.getHelper().getFileById(clickedItem.getId());
        String imgLink = item.getImageFile360();

        // A non-null path is a file name that ImageDetail360 resolves under the app's files
        // directory.
        if (imgLink != null) {

            ((MainActivity) activity).startNewIntent(ImageDetail360.class, imgLink);

        } else {

            // A new dialog replaces the field, so the callback below dismisses this one.
            // setContentView is called after show because the dialog's window exists only then.
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
            progress.setContentView(R.layout.wait);

            // As in update(), a null response means success. On success the path is read from the
            // database again, so getFileById must have stored it there first.
            BO.getFileById(item.getId(), new Response.Listener() {
                @Override
                public void onResponse(Object response) {

                    if (progress != null) {
                        progress.dismiss();
                    }

                    if (response != null) {
                        showErrorDialog();

                    } else {

                        String imgLink = BDHelper.getHelper().getFileById(item.getId()).getImageFile360();
                        ((MainActivity) activity).startNewIntent(ImageDetail360.class, imgLink);

                    }

                }
            });
        }

    }

    /**
     * Fetches the group's files from the back office and reloads the list from the database when
     * the reply is a success.
     */
    private void update() {

        if (progress != null) {
            progress.show();
            progress.setContentView(R.layout.wait);
        }

        BO.getFilesByTheme(IMAGES_360_GROUP_ID, 0, 20, new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                // The swipe spinner is stopped on both success and failure, including when the
                // refresh came from a pull.
                swipeLayout.setRefreshing(false);

                if (progress != null) {
                    progress.dismiss();
                }

                if (response == null) {

                    // After the fragment is detached, the reply is dropped, because the list view
                    // and resources can no longer be reached.
                    if (isAdded()) {

                        BDHelper db = BDHelper.getHelper();
                        // If the database read fails, the empty list means the adapter shows zero
                        // rows instead of stale data.
                        List<ItemFile360> items = new ArrayList<>();
                        try {
                            items = db.getItemFile360();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        // The adapter is null here only when the database read in onCreateView
                        // failed.
                        if (orderAdapter != null) {
                            orderAdapter.updateData(items);
                        } else {
                            orderAdapter = new OrderAdapterImages360(activity);
                            orderAdapter.updateData(items);
                            getListView().setAdapter(orderAdapter);

                        }

                    }

                } else {
                    showErrorDialog();
                }

            }
        });

    }


    /**
     * Binds ItemFile360 rows to row_images_360. The list is null until updateData runs, and
     * getCount then returns 0.
     */
    private class OrderAdapterImages360 extends BaseAdapter {

        private Context context;
        private List<ItemFile360> itemsAdaptor;

        OrderAdapterImages360(Context context) {
            this.context = context;
        }

        /**
         * The caller's list is kept by reference, not copied, and the redraw is triggered straight
         * away.
         */
        void updateData(List<ItemFile360> items) {

            this.itemsAdaptor = items;
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return itemsAdaptor != null ? itemsAdaptor.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return itemsAdaptor != null ? itemsAdaptor.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position, so ids change whenever the data is replaced.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            // Recycled views are reused as they are, so every branch below must set both the
            // content and the visibility.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_images_360, parent, false);
            }

            // Drawing any row closes the progress dialog, even if a request is still running.
            if (progress != null) {
                progress.dismiss();
            }


            final ItemFile360 item = (ItemFile360) getItem(position);

            String title;
            // The optional title is used unless it is null, empty or the text "null" in any case.
            // Otherwise the name is shown.
            if (item.getTitle_opc() != null && !item.getTitle_opc().equalsIgnoreCase("") && !item.getTitle_opc().equalsIgnoreCase("null")) {
                title = item.getTitle_opc();
            } else {
                title = item.getName();
            }

            String location = item.getLocation_opc();
            final String url = item.getUrl();
            String description_1 = item.getDescricao_opc_1();
            String description_2 = item.getDescricao_opc_2();
            String thumbnailT = item.getThumbnail_opc();

            ImageView image360 = (ImageView) v.findViewById(R.id.image_360);
            if (thumbnailT != null) {
                try {
                    File file = new File(activity.getFilesDir(), thumbnailT);

                    if (!imageLoader.isInited()) {
                        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
                    }

                    imageLoader.displayImage("file://" + file.getPath(), image360, options);
                    image360.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A recycled row view may still hold another item's picture.
                image360.setVisibility(View.GONE);
            }

            TextView title_view = (TextView) v.findViewById(R.id.title);
            title_view.setText(title);
            title_view.setVisibility(View.VISIBLE);

            final TextView location_view = (TextView) v.findViewById(R.id.location);
            // The location is hidden when it contains "null" anywhere, which covers the equals
            // check. An empty string still shows, unlike the description and link fields.
            if (location == null || location.equals("null") || location.contains("null")) {
                location_view.setVisibility(View.GONE);
            } else {
                location_view.setText(location);
                location_view.setVisibility(View.VISIBLE);
            }

            final TextView description_1_view = (TextView) v.findViewById(R.id.description_1);
            if (description_1 == null || description_1.equals("") || description_1.contains("null")) {
                description_1_view.setVisibility(View.GONE);
            } else {
                description_1_view.setVisibility(View.VISIBLE);
                description_1_view.setText(description_1);
            }

            final TextView description_2_view = (TextView) v.findViewById(R.id.description_2);
            if (description_2 == null || description_2.equals("") || description_2.contains("null")) {
                description_2_view.setVisibility(View.GONE);
            } else {
                description_2_view.setVisibility(View.VISIBLE);
                description_2_view.setText(description_2);
            }

            final TextView url_view = (TextView) v.findViewById(R.id.link);
            if (url == null || url.equals("") || url.contains("null")) {
                url_view.setVisibility(View.GONE);
            } else {
                url_view.setVisibility(View.VISIBLE);
                url_view.setText(url);
                // The listener is set on every bind, so a recycled row opens its current URL. An
                // URL with no matching activity makes startActivity throw
                // ActivityNotFoundException.
                url_view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);

                    }
                });
            }

            return v;

        }
    }

    /**
     * While offline, the spinner is stopped here, because no update callback will run to stop it.
     */
    private void setRefreshButton() {

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if (Utils.isOnline(activity)) {
                    update();
                } else {
                    showInternetDialog();
                    swipeLayout.setRefreshing(false);
                }
            }
        });
        // Passing the theme colour and white twice makes the spinner alternate between them.
        swipeLayout.setColorSchemeColors(
                getResources().getColor(R.color.apptheme_color),
                getResources().getColor(android.R.color.white),
                getResources().getColor(R.color.apptheme_color),
                getResources().getColor(android.R.color.white));

    }

    /**
     * An open progress dialog is closed first so that it does not cover or block the message.
     */
    private void showInternetDialog() {

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        Utils.showDialog(activity, this.getString(R.string.erro_message_info), Utils.DO_NOTHING);
    }

    private void showErrorDialog() {

        // A failure that arrives after the fragment was detached has no screen to be told on.
        if (isAdded()) {
            Utils.showDialog(activity, this.getString(R.string.error_message), Utils.BACK_WITH_OK);
        }
    }

    /**
     * The shared loader loses its memory cache and disk cache and is then destroyed. Any later use
     * must initialise it again.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        //Let ImageLoader clear its memory and disk cache
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
            System.gc();
        }

    }

}
