/*
 * Shows a scrollable list of items for one theme, or for a theme plus subcategory, read from the
 * local database through BDHelper, and refreshes it from the BackOffice service. onCreateView
 * reads the fragment arguments, sets up the image loader and the refresh controls, starts a
 * network update when online, and fills the adapter from the database. update() asks the service
 * for changes and, once it answers, queries the database again and pushes the new rows into the
 * same adapter. The inner adapter binds each ItemInfo to a row, hiding empty fields and loading
 * images from the app's files directory. For the contacts theme, a footer form sends the typed
 * message through an email chooser.
 */
package pt.aldalor.thesam.lists;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.thesam.zcustoms.SwipeRefreshCustom;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class DetailedList extends ListFragment {
    /**
     * True only when the arguments carry SUB=true; it switches both the first load and update() to
     * the theme-plus-subcategory query.
     */
    boolean Subcategory = false;
    private Activity activity;
    private SwipeRefreshCustom swipeLayout;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    protected DisplayImageOptions options;
    /**
     * Shared modal spinner. update() and the refresh button show it; the service callback, every
     * row bind, the offline paths and onDestroyView dismiss it.
     */
    private ProgressDialog progress;
    private ViewGroup container;
    private View v;
    private ImageView refresh;
    private BackOffice BO;
    private SharedPreferences preferences;
    /**
     * Kept so that later updates replace its data instead of replacing the list's adapter.
     */
    private OrderDetailedListAdapter orderAdapter;
    /**
     * The theme is the database query key, part of the preference key "botao"+theme, the
     * navigation bar title, and the switch for special cases such as the contacts footer and the
     * regulation rows without titles.
     */
    private String theme, subcategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Returning no view here also means the fragment never calls onViewCreated.
        if (container == null) {
            return null;
        }
        this.inflater = inflater;
        this.container = container;
        v = inflater.inflate(R.layout.detailed_list,
                container, false);
        activity = getActivity();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        // An empty URI shows ic_empty and a failed load shows ic_launcher. RGB_565 uses 2 bytes
        // per pixel instead of 4, which halves bitmap memory.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        preferences = App.getInstance().getPreferences();

        // The arguments must exist and INFO_THEME must be non-null, because theme.equals is called
        // on it further down.
        theme = getArguments().getString("INFO_THEME");
        subcategory = getArguments().getString("SUBCATEGORY");

        if (getArguments().getBoolean("SUB")) {
            Subcategory = getArguments().getBoolean("SUB");
        }
        refresh = (ImageView) v.findViewById(R.id.bt_refresh);
        swipeLayout = (SwipeRefreshCustom) v.findViewById(R.id.swipe_container);
        BO = App.getInstance().getBO();


        // The network refresh runs only when online. Offline, the list shows only what the
        // database already holds.
        if (Utils.isOnline(activity)) {
            update();
        } else {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }

        // "Noticias" is shown with its accent. Other themes have line breaks turned into spaces,
        // so "A\nB" is shown as "A B".
        if (theme.equals("Noticias")) {
            Utils.navigationBar(v, "Notícias", activity);
        } else {
            Utils.navigationBar(v, theme.replace("\n", " "), activity);
        }
        setRefreshButton();

        // The dialog is built after update() has already been called above, so that first call
        // sees progress as null and shows no spinner.
        progress = new ProgressDialog(container.getContext());
        progress.setIndeterminate(true);
        progress.setCancelable(false);

        // If it is to show the Sub category
        BDHelper db = BDHelper.getHelper();
        List<ItemInfo> items = null;
        // If the subcategory query throws, items stays null and the adapter shows zero rows. On
        // success, the subcategory replaces the theme as the bar title.
        if (Subcategory) {
            try {
                items = db.getInfoByThemeAndSubcat(theme, getArguments().getString("SUBCATEGORY"));
                Utils.navigationBar(v, subcategory.replace("\n", " "), activity);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            items = db.getInfo(theme);
        }

        orderAdapter = new OrderDetailedListAdapter(activity);
        orderAdapter.updateData(items);
        setListAdapter(orderAdapter);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets focusable children, such as the EditText and Button of the email footer, take focus
        // inside list rows.
        getListView().setItemsCanFocus(true);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                try {
                    // Pull-to-refresh is enabled only when the first row is visible and its top
                    // edge is not above the list. For example, a first row scrolled 10px up has
                    // top -10, so swiping is disabled and the gesture scrolls the list instead.
                    int topRowVerticalPosition = (getListView() == null || getListView().getChildCount() == 0) ?
                            0 : getListView().getChildAt(0).getTop();
                    swipeLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
                } catch (Exception e) {
                    // ignore
                }

            }
        });

        // The theme is compared with a string resource, so the contacts footer follows the
        // localized menu name.
        if (theme.equals(getString(R.string.menu_contactos))) {
            final LinearLayout sendEmailLayout = (LinearLayout) inflater.inflate(R.layout.sendemail, container, false);
            final EditText emailMessage = (EditText) sendEmailLayout.findViewById(R.id.editMessage);
            Button sendEmail = (Button) sendEmailLayout.findViewById(R.id.sendSubmitEmail);
            sendEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmail(emailMessage.getText().toString());
                }
            });

            // add the send mail view to the footer
            getListView().addFooterView(sendEmailLayout);
        }
    }

    private void update() {
        if (progress != null) {
            progress.show();
            progress.setContentView(R.layout.wait);
        }

        // The callback runs once the service answers. The database is read again there rather than
        // parsing the response, so the new rows come from whatever the service call stored.
        BO.getUpdatesAndDeletesInfo("false", theme, 0, 20, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // Both refresh indicators are stopped before the outcome is checked, so neither
                // keeps spinning after an error.
                swipeLayout.setRefreshing(false);
                refresh.clearAnimation();
                if (progress != null) {
                    progress.dismiss();
                }
                // A null response, or any value other than the literal "error", counts as success.
                if (response == null || (!response.equals("error"))) {
                    // and if hasn't been destroyed
                    if (isAdded()) {

                        BDHelper db = BDHelper.getHelper();
                        List<ItemInfo> items = new ArrayList<ItemInfo>();
                        if (Subcategory) {
                            try {
                                items = db.getInfoByThemeAndSubcat(theme, getArguments().getString("SUBCATEGORY"));
                                Utils.navigationBar(v, subcategory.replace("\n", " "), activity);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else {
                            items = db.getInfo(theme);
                        }

                        // The existing adapter is normally reused. A new one is attached only when
                        // none exists.
                        if (orderAdapter != null) {
                            orderAdapter.updateData(items);
                        } else {
                            orderAdapter = new OrderDetailedListAdapter(activity);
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

    private void setRefreshButton() {
        // The preference key is "botao" plus the theme. For example, the theme "Noticias" reads
        // "botaoNoticias", which defaults to false.
        Timber.w("Estado do butao de refresh  " + preferences.getBoolean("botao" + theme, false));
        // The button is shown and pulses only when online, when the preference is set and when
        // Utils.dateEventPassed() is false. Otherwise it keeps its layout visibility.
        if (Utils.isOnline(activity) && preferences.getBoolean("botao" + theme, false) && !Utils.dateEventPassed()) {
            v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.alpha);
            refresh.startAnimation(animation);
        }

        // The click handler is attached even when the button stays hidden.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isOnline(activity)) {
                    refresh.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation));

                    // The spinner is set up and shown here, so update() finds progress non-null
                    // and shows it again before the request.
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();
                    progress.setContentView(R.layout.wait);

                    update();
                } else {
                    // Offline, the error dialog appears only while the spinner is showing.
                    // Otherwise the click does nothing.
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                        Utils.getDialog(activity,
                                getString(R.string.erro_message_first_time), null);
                    }
                }
            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the swipe animation must be stopped by hand, because no update callback
                // will run to clear it.
                if (!Utils.isOnline(activity)) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    Utils.getDialog(activity,
                            getString(R.string.erro_message_first_time), null);
                    swipeLayout.setRefreshing(false);
                } else {
                    update();
                }
            }
        });

        // These four colours are cycled by the pull-to-refresh spinner.
        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.black),
                getResources().getColor(android.R.color.white),
                getResources().getColor(R.color.apptheme_color),
                getResources().getColor(android.R.color.white));

    }

    /**
     * This shows an error dialog if the activity is still valid
     */
    private void showErrorDialog() {
        // getString throws on a detached fragment, so the dialog is skipped once the fragment has
        // gone.
        if (isAdded()) {
            Utils.showDialog(activity,
                    getString(R.string.error_message),
                    Utils.DO_NOTHING);
        }
    }

    private void sendEmail(String message) {
        // Only an exactly empty message is rejected. A message of spaces passes through.
        if (message.equals("")) {
            Toast.makeText(getActivity(), "Insira texto para enviar o email", Toast.LENGTH_LONG).show();
        } else {
            // The message/rfc822 type narrows the chooser to email apps. The recipient comes from
            // the MAIL_CONTACTO preference, with a built-in fallback.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{preferences.getString("MAIL_CONTACTO", "info@contact.example")});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_TEXT, message);
            i.setType("message/rfc822");
            try {
                // With no matching app, startActivity throws ActivityNotFoundException, and a
                // toast is shown instead.
                startActivity(Intent.createChooser(i, getString(R.string.info_mail_chooser)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called when the fragment is no longer in use. This is called
     * after {@link #onStop()} and before {@link #onDetach()}.
     */
    @Override
    public void onDestroy() {
        /**
         * clear the image loader memory and disc caches
         */
        super.onDestroy();
        // ImageLoader.getInstance() is a process-wide singleton. After destroy() it is no longer
        // initialised, so the next fragment's onCreateView, or getView's check, must init it
        // again.
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
            System.gc();
        }

    }

    /**
     * Called when the view is no longer in use, it dismisses the progress dialog
     */
    @Override
    public void onDestroyView() {
        // The dialog is dismissed before the view goes, so no dialog window stays attached to a
        // view that is being torn down.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * This class takes care of creating each item in the order list
     */
    public class OrderDetailedListAdapter extends BaseAdapter {
        private Context context;
        /**
         * This can be null until updateData runs, or when a query fails; getCount then reports 0.
         */
        private List<ItemInfo> itemsAdaptor;

        public OrderDetailedListAdapter(Context context) {
            this.context = context;
        }

        /**
         * The caller's list reference is stored as given, and the ListView is told to rebind its
         * rows.
         */
        public void updateData(List<ItemInfo> items) {
            this.itemsAdaptor = items;
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return (itemsAdaptor != null) ? itemsAdaptor.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (itemsAdaptor != null) ? itemsAdaptor.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused when the ListView offers one; otherwise a new one is
            // inflated.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_detailed_list, parent, false);
            }

            // The spinner is closed as soon as any row is bound, that is, once the list has
            // content to show.
            if (progress != null) {
                progress.dismiss();
            }
            //reseting the visibility of the TextViews due to the reuse of views by the list
            v.findViewById(R.id.imageBottom).setVisibility(View.GONE);
            v.findViewById(R.id.imageTop).setVisibility(View.GONE);

            ItemInfo item = (ItemInfo) getItem(position);
            String title = item.getTitle();
            String description = item.getDescription();
            String url = item.getUrl();
            final String imageLink = item.getImageLink();

            String option_1 = item.getOption_1();
            String option_2 = item.getOption_2();
            String option_3 = item.getOption_3();

            ImageView image = (ImageView) v.findViewById(R.id.imageTop);
            if (imageLink != null) {
                try {
                    File file = new File(activity.getFilesDir(), imageLink);
                    // onDestroy of another instance may have destroyed the shared loader, so it is
                    // initialised again here when needed.
                    if (!imageLoader.isInited())
                        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

                    imageLoader.displayImage("file://" + file.getPath(), image, options);
                    image.setVisibility(View.VISIBLE);

                    // Tapping the image opens the zoom screen, passing the file name and the theme
                    // as the title.
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Bundle b = new Bundle();
                                b.putString("fileLink", imageLink);
                                b.putString("titleBar", theme);
                                Intent myIntent = new Intent(getActivity(), ImageZoomDetailActivity.class);
                                myIntent.putExtras(b);
                                startActivity(myIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                image.setVisibility(View.GONE);
            }

            TextView titleNav = (TextView) v.findViewById(R.id.title);
            // The regulation theme shows no titles, and the check ignores case.
            if (!theme.equalsIgnoreCase(getString(R.string.menu_regulamento))) {
                titleNav.setText(title);
                titleNav.setTypeface(titleNav.getTypeface(), Typeface.BOLD);
                titleNav.setVisibility(View.VISIBLE);
            } else {
                titleNav.setVisibility(View.GONE);
            }

            TextView descriptionTV = (TextView) v.findViewById(R.id.description);
            // A description is hidden when it is null or contains the text "null" anywhere. An
            // empty description is still shown.
            if (description != null && !description.equals("null") && !description.contains("null")) {
                descriptionTV.setText(description);
                descriptionTV.setVisibility(View.VISIBLE);
            } else {
                descriptionTV.setVisibility(View.GONE);
            }

            TextView option_1_view = (TextView) v.findViewById(R.id.option_1);
            // Each option is shown only when non-null, non-empty and free of the text "null". The
            // same rule applies to the link below.
            if (option_1 != null && !option_1.equals("") && !option_1.contains("null")) {
                option_1_view.setVisibility(View.VISIBLE);
                option_1_view.setText(option_1);
            } else {
                option_1_view.setVisibility(View.GONE);
            }

            TextView option_2_view = (TextView) v.findViewById(R.id.option_2);
            if (option_2 != null && !option_2.equals("") && !option_2.contains("null")) {
                option_2_view.setVisibility(View.VISIBLE);
                option_2_view.setText(option_2);
            } else {
                option_2_view.setVisibility(View.GONE);
            }

            TextView option_3_view = (TextView) v.findViewById(R.id.option_3);
            if (option_3 != null && !option_3.equals("") && !option_3.contains("null")) {
                option_3_view.setVisibility(View.VISIBLE);
                option_3_view.setText(option_3);
            } else {
                option_3_view.setVisibility(View.GONE);
            }


            TextView link_view = (TextView) v.findViewById(R.id.link);

            // The URL is shown as text only, and no click handler is attached to it here.
            if (url != null && !url.equals("") && !url.contains("null")) {
                link_view.setVisibility(View.VISIBLE);
                link_view.setText(url);
            } else {
                link_view.setVisibility(View.GONE);
            }

            return v;
        }
    }

}
