/*
 * Shows the news list. Cached items are read from the local database into itemsNews and bound
 * through OrderAdapter, and when online a back-office request refreshes the data, after which the
 * list is read again and rebound. The refresh button and the swipe gesture both go through update,
 * whose callback stops the spinner and the animation. Rows load thumbnails from the app's files
 * directory through the shared ImageLoader, which is cleared after each successful update and
 * destroyed with the fragment. Tapping a row copies that item's fields into arguments for a
 * NewsView.
 */
package pt.aldalor.thesam.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemNew;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class NewsMain extends ListFragment {
    private ListView listView ;
    private ImageLoader imageLoader;
    protected DisplayImageOptions options;
    /**
     * The one list that both the adapter and onListItemClick index, so a position from the list
     * view maps straight to an item.
     */
    private List<ItemNew> itemsNews;
    private Activity activity;
    private BDHelper db;
    private OrderAdapter adaptor;
    private SwipeRefreshLayout swipeLayout;
    private BackOffice BO;
    private View v;
    private SharedPreferences preferences;
    private ImageView refresh;


   // ---------------------- onCreateView -----------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to attach the layout, so no view is built and none of
        // the fields below are set.
        if (container == null)
            return null;
        v = inflater.inflate(R.layout.news_main, container, false);
        preferences = App.getInstance().getPreferences();
        listView = (ListView) v.findViewById(android.R.id.list);
        listView.setEmptyView(v.findViewById(R.id.no_content_available));
        activity = getActivity();
        imageLoader = ImageLoader.getInstance();
        // The loader is initialised on every view creation, and getView initialises it again if
        // onDestroy has destroyed it.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        // Rows with no image URI show ic_empty and failed loads show ic_launcher; RGB_565 uses two
        // bytes per pixel instead of four, and images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        refresh = (ImageView) v.findViewById(R.id.bt_refresh);
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        BO = App.getInstance().getBO();
        setRefreshButton();
        Utils.navigationBar(v, getString(R.string.menu_noticias),activity);
        // The network refresh only starts when online; the database read below runs either way, so
        // cached news appears at once and the callback rebinds the list later.
        if(Utils.isOnline(activity)){
           update();
        }
        db = BDHelper.getHelper();
        try {
            itemsNews = db.getNews();
            adaptor = new OrderAdapter(getActivity());
            listView.setAdapter(adaptor);
        } catch (SQLException e) {e.printStackTrace();}
        return v;
    }

  // --------------------------- update ------------------------------------
    private void update(){
        // Arguments 0 and 20 are passed as given; the listener receives the string error on
        // failure, and any other response counts as success.
        BO.getUpdatesAndDeletesNewsByPage(0, 20, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // Both the swipe spinner and the button rotation are stopped first, whichever of
                // the two started the request.
                swipeLayout.setRefreshing(false);
                refresh.clearAnimation();
                if (response != null && response.equals("error")) {
                    // isAdded keeps a dialog from being shown after the fragment has left its
                    // activity while the request was running.
                    if(isAdded()) showErrorDialog();
                }else {
                    Log.e("noticias", "updated");
                    if (imageLoader != null && imageLoader.isInited()) {
                        imageLoader.clearMemoryCache();
                        imageLoader.clearDiscCache();
                    }
                    try {
                        db = BDHelper.getHelper();
                        itemsNews = db.getNews();
                        Log.e("itemNews", "" + itemsNews.size());
                        if (adaptor != null) {
                            // The adapter is bound to the list it was built with, so rebuild it for the new list
                            adaptor = new OrderAdapter(getActivity());
                            listView.setAdapter(adaptor);
                        }
                        else  {
                            listView.setAdapter(new OrderAdapter(getActivity()));
                        }
                    } catch (Exception e) {}
            }
            }
        });
    }

    // ---------------------- setRefreshButton --------------------

    private void setRefreshButton(){
        // The button is only made visible when online, the botaoNews preference is true (false
        // when unset) and Utils.dateEventPassed returns false; it then pulses with the alpha
        // animation. The click listener below is set in every case.
        if (Utils.isOnline(activity) && preferences.getBoolean("botaoNews", false)  && !Utils.dateEventPassed()) {
            v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
            Animation alpha = AnimationUtils.loadAnimation(getActivity(),R.anim.alpha);
            refresh.startAnimation(alpha);
        }
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline taps show the connection dialog and start neither the animation nor the
                // request.
                if (Utils.isOnline(activity)) {
                    Animation rotate = AnimationUtils.loadAnimation(getActivity(),R.anim.refresh_rotation);
                    refresh.startAnimation(rotate);
                    update();
                }else{
                    showInternetDialog();
                }
            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, update is not called, so the spinner is stopped here instead of in the
                // response callback.
                if (Utils.isOnline(activity)) {update();}
                else {showInternetDialog(); swipeLayout.setRefreshing(false);}
            }
        });

        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.black),
                getResources().getColor(android.R.color.white),
                getResources().getColor(R.color.apptheme_color),
                getResources().getColor(android.R.color.white));
    }
    //Close setRefreshButton() -----------------------------------------------


    //---------------- onListItemClick ----------------------------
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        NewsView newsView = new NewsView ();

        Bundle bundle = new Bundle();
        // position indexes itemsNews, the same list the adapter draws, so the tapped row and the
        // item match.
        ItemNew item = itemsNews.get(position);
        // Only these eight string fields are passed; the read flag is not.
        bundle.putString("id", item.getId());
        bundle.putString("title", item.getTitle());
        bundle.putString("subtitle", item.getSubtitle());
        bundle.putString("description", item.getDescription());
        bundle.putString("url", item.getUrl());
        bundle.putString("imageLink", item.getImagelink());
        bundle.putString("thumbnail", item.getThumbnail());
        bundle.putString("date", item.getCreated());
        newsView.setArguments(bundle);
        ((MainActivity) getActivity()).performTransaction(newsView);

    }
    //Close -------------------- onListItemClick --------------------------------


    //-------------------------------- onDestroy ---------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        v.destroyDrawingCache();
        BO = null;
        // Both the adapter and itemsNews are emptied before the image loader is cleared and
        // destroyed, so the next view creation must initialise the loader again.
        adaptor.clear();
        itemsNews.clear();
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
        }

    }
    //Close ------------------------------- onDestroy ----------------------------------





    // Lista
    public class OrderAdapter extends ArrayAdapter<ItemNew> {
        private Context context;
        File file;

        /**
         * Rows use row_default, and getView reads the fragment's itemsNews field directly rather
         * than the adapter's getItem.
         */
        public OrderAdapter(Context c) {
            super(c,R.layout.row_default, itemsNews);
            context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.row_default, parent, false);
            }
            ItemNew item = itemsNews.get(position);



            Timber.i (" ---------------------------- ");
            Timber.w("title - "+ item.getTitle());
            Timber.w("imageLink - " + item.getImagelink());
            Timber.w("thumbnail - "+ item.getThumbnail());



            ImageView image = (ImageView) v.findViewById(R.id.news_row_image);
            try{
                // Clearing first keeps a recycled row from briefly showing the previous item's
                // picture.
                image.setImageBitmap(null);
                // The thumbnail name is resolved inside the app's private files directory; a null
                // name makes the File constructor throw NullPointerException, which the catch
                // below prints while the image stays empty.
                file = new File(getActivity().getFilesDir(), item.getThumbnail());
                if (file.exists()) {
                    if (!imageLoader.isInited()) {
                        imageLoader.init(ImageLoaderConfiguration.createDefault(NewsMain.this.getActivity()));
                    }
                    imageLoader.displayImage("file://" + file.getPath(), image, options);
                    Timber.w("" + file.getPath());
                }else {
                    image.setImageResource(R.drawable.ic_launcher);
                }

            }catch (Exception e){ e.printStackTrace(); }
            TextView title = (TextView)  v.findViewById(R.id.news_row_title);
            title.setText(item.getTitle());
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            TextView subtitle = (TextView) v.findViewById(R.id.news_row_subtitle);
            TextView subtitle2 = (TextView) v.findViewById(R.id.subtitle_2);
            subtitle2.setVisibility(View.GONE);
            // A subtitle that is null, the text null or empty hides the view; otherwise an unread
            // item, whose read field is the text false, is cut to 60 characters, and any other
            // item is cut to 100.
            if (item.getSubtitle() != null && !item.getSubtitle().equals("null")) {
                if (!item.getSubtitle().equals("")) {
                    if (item.getRead() != null && !item.getRead().equals("null") && item.getRead().equals("false")) {
                        subtitle.setText(getNewString(60, item.getSubtitle()));
                    } else {
                        subtitle.setText(getNewString(100, item.getSubtitle()));
                    }
                } else {
                    subtitle.setVisibility(View.GONE);
                }
            }else{
                subtitle.setVisibility(View.GONE);
            }

            return v;
        }
    }
    private String getNewString(int max, String string) {
        // Cuts only when the string is at least max + 3 long, so the result is never longer than
        // the original: with max 60, a 70-character string becomes 60 characters plus ... (63 in
        // all), while a 62-character one is kept whole.
        if (string.length() >= max + 3) {
            string = string.substring(0, max);
            string += "...";
        }
        return string;
    }

    private void showInternetDialog(){
        Utils.showDialog(getActivity(), getString(R.string.erro_message_info), Utils.DO_NOTHING);
    }

    private void showErrorDialog() {
        Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists by this point, so the dividers can be removed here.
        getListView().setDividerHeight(0);
    }
}
