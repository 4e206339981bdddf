/*
 * Shows a scrolling list of feed entries fetched from the back office, refreshed by
 * pull-to-refresh, a refresh button or the fragment becoming visible. Older entries load when the
 * list's last row is bound. Every response goes through refreshList, which turns each JSON item
 * into a typed Feed subclass via getFeedItem and adds them to the single list the FeedAdaptor
 * holds: refreshes are put in front and older pages at the end. The request callbacks,
 * getErrorFromBO and showInternetDialog share the refresh state (swipe spinner, refresh button
 * animation, progress dialog), and each of them stops it. onCreateView must run first, since it
 * assigns the views, preferences and BO that every other method uses.
 */
package pt.aldalor.thesam.feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.feed.items.AgendaFeed;
import pt.aldalor.thesam.feed.items.Feed;
import pt.aldalor.thesam.feed.items.InfoFeed;
import pt.aldalor.thesam.feed.items.MapFeed;
import pt.aldalor.thesam.feed.items.NewsFeed;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class MainFeed extends ListFragment {

    /**
     * Row-number floor for older paging: getView starts no older request once the last item's
     * row_num is at or below this value.
     */
    private static final int NO_MORE_RECORDS = -10;
    /**
     * Second argument of getFeedByEvent for refreshes made by getUpdates. getView passes
     * RECORDS_OLD for older pages.
     */
    private static final int RECORDS = 3;
    private static final int RECORDS_OLD = 5;
    /**
     * Matched against each item's "type" field, both in getFeedItem and in getView. Any other type
     * makes getFeedItem return null, so the item is dropped.
     */
    private static final String MAP_TYPE = "Map";
    private static final String INFO_TYPE = "Info";
    private static final String NEW_TYPE = "News";
    private static final String AGENDA_TYPE = "Calendar";
    private View v;
    private Activity activity;
    private SharedPreferences preferences;
    private String theme;
    /**
     * First argument of every getFeedByEvent call. getUpdates resets it to 0, and getView sets it
     * to the row_num of the last bound row before it asks for older entries.
     */
    private int lastRowNum;
    // Row whose older page was last asked for; binding that row again asks no second time.
    private int requestedRowNum;
    /**
     * Shared by every row's displayImage call: an empty URI shows ic_empty, a failed load shows
     * ic_launcher, and bitmaps are decoded as RGB_565 with memory and disc caching.
     */
    protected DisplayImageOptions options;
    private BackOffice BO;
    private ImageLoader imageLoader;
    private FeedAdaptor adapter;
    private  ProgressDialog progress;

    /**
     * Used only to repost the refreshing runnable.
     */
    private Handler handler = new Handler();
    private SwipeRefreshLayout swipeLayout;
    /**
     * Reposts itself every second for as long as the swipe layout reports refreshing, then stops.
     * getUpdates starts it.
     */
    private final Runnable refreshing = new Runnable() {
        public void run() {
            try {
                // keep polling while the layout is still refreshing
                if (swipeLayout.isRefreshing()) {
                    handler.postDelayed(this, 1000);
                } else {
                    swipeLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private ImageView refresh;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container nothing is inflated, and none of the fields below are assigned.
        if (container == null) {
            return null;
        }
        v = inflater.inflate(R.layout.fragment_feed, container, false);

        activity = getActivity();
        preferences = App.getInstance().getPreferences();
        // The theme picks the navigation bar and forms the "botao" + theme preference key that
        // setRefreshButton reads.
        theme = getArguments().getString("INFO_THEME");

        refresh = (ImageView) v.findViewById(R.id.bt_refresh);
        lastRowNum = 0;
        imageLoader = ImageLoader.getInstance();
        // Initialises the shared loader here. getView initialises it again if onDestroy has
        // destroyed it in the meantime.
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        BO = App.getInstance().getBO();

        Utils.navigationBar(v, theme, activity);

        // Must run after refresh, preferences and activity are assigned above, because
        // setRefreshButton reads all three.
        this.setRefreshButton();

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // Must come after swipeLayout is assigned, because showInternetDialog calls
        // swipeLayout.setRefreshing.
        if (!Utils.isOnline(activity) && !isHidden()) {
            showInternetDialog(getString(R.string.erro_message_info));
        }
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUpdates();
            }
        });
        // The spinner alternates between the app theme colour and white.
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.apptheme_color), getResources().getColor(android.R.color.white),
                getResources().getColor(R.color.apptheme_color), getResources().getColor(android.R.color.white));


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets the clickable icons inside each row (share, link) take focus instead of the whole
        // row.
        getListView().setItemsCanFocus(true);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the list is at its very top: the first
                // visible item is 0 and its top edge is not above the list. A top of -20 (partly
                // scrolled) disables it. An empty list gives 0, so it stays enabled.
                int topRowVerticalPosition = (getListView() == null || getListView().getChildCount() == 0) ? 0 : getListView().getChildAt(0).getTop();
                swipeLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });
    }
    /**
     * Executa o update para ir buscar novo conteudo ao BackOffice
     */
    private void getUpdates() {
        // When offline, no request is made and only the internet dialog is shown.
        if (Utils.isOnline(activity)) {
            //refresh progress
            refresh.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation));
            handler.post(refreshing);
            lastRowNum = 0;
            final String dateToUpdate;
            // The first item is the newest one, because update results are put in front. When the
            // list is empty, a fixed timestamp is sent instead.
            if (this.adapter != null && this.adapter.getData() != null && this.adapter.getData().size() > 0) {
                dateToUpdate = this.adapter.getData().get(0).getDateToUpdate();
            } else {
                dateToUpdate = "2004-02-11T00:00:00.000Z";
            }

            BO.getFeedByEvent(lastRowNum, RECORDS, dateToUpdate, new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                    // The callback can arrive after the fragment is detached, and then it touches
                    // no views or resources.
                    if (isAdded()) {
                        Timber.e("VEIO AO UPDATE DO FEED");
                        if (progress != null)
                            progress.dismiss();
                        swipeLayout.setRefreshing(false);
                        refresh.clearAnimation();
                        // The back office reports a failure as the string "error".
                        if (response != null && response.equals("error")) {
                           getErrorFromBO();
                        } else if (response != null) {
                            // Any other response is a JSONArray (an empty page comes as null).
                            // Update results are prepended so the list stays newest-first.
                            refreshList((JSONArray) response, true);

                        }
                    }
                }
            });
        } else {
            showInternetDialog(getString(R.string.erro_message_info));
        }
    }
    /**
     * Stops every refresh indicator. The error dialog appears only when the list is empty; with
     * items already shown, a failure is silent.
     */
    public void getErrorFromBO()
    {
        swipeLayout.setRefreshing(false);
        refresh.clearAnimation();
        if (progress != null)
            progress.dismiss();
        if (adapter == null || adapter.getCount() <= 0) {
            Utils.showDialog(activity, getString(R.string.feed_error), Utils.BACK_WITH_OK);

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // These are null if onCreateView never built the view.
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
        if (refresh != null)
            refresh.clearAnimation();

        // On becoming visible, the list is emptied and scrolled to the top, and requestedRowNum is
        // reset so the last row can start paging again. getUpdates then refetches, and with the
        // list empty it sends the fixed default timestamp.
        if (!hidden && isAdded()) {
            if (getListView().getAdapter() != null && ((FeedAdaptor) getListView().getAdapter()).getData() != null) {
                ((FeedAdaptor) getListView().getAdapter()).getData().clear();
                ((FeedAdaptor) getListView().getAdapter()).notifyDataSetChanged();
                requestedRowNum = 0;
            }
            getListView().setSelection(0);

            if (Utils.isOnline(activity)) {
                getUpdates();

                progress = new ProgressDialog(activity);
                progress.setIndeterminate(true);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
                progress.setContentView(R.layout.wait);
                // Cancelling the wait dialog leaves the screen. Touching outside it cannot cancel
                // it, because of the line above.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().onBackPressed();
                    }
                });

            } else {
                showInternetDialog(getString(R.string.erro_message_info));
            }
        }
    }

    /**
     * @param isUpdate indica se vem do update ou do older == false
     */
    private void refreshList(JSONArray response, boolean isUpdate) {
        // A JSONException on one item only skips that item; the rest of the array is still added.
        List<Feed> items = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject item = response.getJSONObject(i);
                // getFeedItem returns null for an unknown type or a parse error, and that item is
                // dropped, so getUpdates always finds a feed at index 0.
                Feed newFeed = this.getFeedItem(item);

                if (newFeed != null)
                    items.add(newFeed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The adapter's list is changed in place and then notified. Example: rows [A, B] and an
        // update returning [C] give [C, A, B]; an older page returning [D] gives [A, B, D].
        // Without a usable adapter, a new one is created from this batch alone.
        if (getListView().getAdapter() != null) {
            if (((FeedAdaptor) getListView().getAdapter()).getData() != null) {
                if (isUpdate) {
                    ((FeedAdaptor) getListView().getAdapter()).getData().addAll(0, items);
                } else {
                    ((FeedAdaptor) getListView().getAdapter()).getData().addAll(items);
                }
                ((FeedAdaptor) getListView().getAdapter()).notifyDataSetChanged();
            } else {
                adapter = new FeedAdaptor(activity, items);
                getListView().setAdapter(adapter);
            }
        } else {
            adapter = new FeedAdaptor(activity, items);
            getListView().setAdapter(adapter);
        }
    }

    /**
     * A missing string key becomes a null field. A missing or non-numeric row_num throws
     * JSONException, which is caught here and makes this method return null.
     */
    private Feed getFeedItem(JSONObject item) {
        String imgLink;
        try {
            Feed feed = new Feed(getStringByJSON(item, "row_id"),
                    getStringByJSON(item, "event_id"),
                    getStringByJSON(item, "last_updt"),
                    getStringByJSON(item, "url"),
                    getStringByJSON(item, "title"),
                    getStringByJSON(item, "description"),
                    getStringByJSON(item, "language_id"),
                    item.getInt("row_num"),
                    getStringByJSON(item, "type")
            );

            // A present image is decoded from Base64 and written under a name kept on the feed.
            // getView later looks that name up in the app's files directory.
            if (checkValueIfIsNotNull(getStringByJSON(item, "images"))) {

                // The file name is type plus id, so a "News" item with id "12" is stored as
                // "News12.jpg". The same item fetched again writes to the same name.
                byte[] bte = Base64.decode(getStringByJSON(item, "images"), Base64.DEFAULT);
                imgLink = feed.getFeedType() + feed.getId() + ".jpg";
                BO.saveImageBytesOnSDCard(bte, imgLink);
                feed.setImage(imgLink);
            }

            // The type decides which subclass is built from the same base feed and item. Unknown
            // types fall through to return null.
            switch (feed.getFeedType()) {
                case MAP_TYPE:
                    return getMapFeedItem(feed, item);
                case AGENDA_TYPE:
                    return getAgendaFeedItem(feed, item);
                case INFO_TYPE:
                    return getInfoFeedItem(feed, item);
                case NEW_TYPE:
                    return getNewFeedItem(feed, item);
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Map items read the location and third description from the same keys as agenda items. Any
     * key that is absent leaves its field null.
     */
    private MapFeed getMapFeedItem(Feed feed, JSONObject item) throws JSONException {
        MapFeed mapFeed = new MapFeed(feed);
        mapFeed.setName(getStringByJSON(item, "map_nome"));
        mapFeed.setLocal(getStringByJSON(item, "agenda_map_local"));

        mapFeed.setDescription2(getStringByJSON(item, "agenda_map_description_3"));
        mapFeed.setDescription3(getStringByJSON(item, "map_description_4"));

        mapFeed.setTag(getStringByJSON(item, "tag"));

        return mapFeed;
    }

    private AgendaFeed getAgendaFeedItem(Feed feed, JSONObject item) throws JSONException {
        AgendaFeed agendaFeed = new AgendaFeed(feed);
        agendaFeed.setDate(getStringByJSON(item, "agenda_data"));
        agendaFeed.setLocal(getStringByJSON(item, "agenda_map_local"));
        agendaFeed.setSchedule(getStringByJSON(item, "agenda_horario"));
        agendaFeed.setDescription2(getStringByJSON(item, "agenda_map_description_3"));

        agendaFeed.setTag(getStringByJSON(item, "tag"));

        return agendaFeed;
    }

    private InfoFeed getInfoFeedItem(Feed feed, JSONObject item) throws JSONException {
        InfoFeed infoFeed = new InfoFeed(feed);
        infoFeed.setTheme(getStringByJSON(item, "info_theme"));
        infoFeed.setOption1(getStringByJSON(item, "info_option_1"));
        infoFeed.setOption2(getStringByJSON(item, "info_option_2"));
        infoFeed.setOption3(getStringByJSON(item, "info_option_3"));
        infoFeed.setOption4(getStringByJSON(item, "info_option_4"));
        infoFeed.setTag(getStringByJSON(item, "tag"));
        return infoFeed;
    }

    private NewsFeed getNewFeedItem(Feed feed, JSONObject item) throws JSONException {
        NewsFeed newsFeed = new NewsFeed(feed);
        newsFeed.setSubtitle(getStringByJSON(item, "news_sub_title"));
        return newsFeed;
    }

    /**
     * Rejects null, the empty string and the text "null" in any case, which is how a JSON null
     * value comes back from getString.
     */
    private boolean checkValueIfIsNotNull(String value) {
        return (value != null && !value.equalsIgnoreCase("") && !value.equalsIgnoreCase("null"));
    }

    /**
     * Returns null when the key is absent. Any present value comes back as a string, numbers
     * included.
     */
    private String getStringByJSON(JSONObject item, String key) throws JSONException {
        return (item.has(key)) ? item.getString(key) : null;
    }

    /**
     * Shows the refresh button when it is enabled for this theme and the event has not passed
     */
    private void setRefreshButton() {
        Timber.w("Estado do butao de refresh  " + this.preferences.getBoolean("botao" + this.theme, false));
        // The button is shown only when online, when the "botao" + theme preference is true
        // (default false) and when Utils.dateEventPassed is false. The click listener below is
        // attached in every case.
        if (Utils.isOnline(activity) && this.preferences.getBoolean("botao" + this.theme, false) && !Utils.dateEventPassed()) {
            v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
            Animation alpha = AnimationUtils.loadAnimation(this.activity, R.anim.alpha);
            refresh.startAnimation(alpha);
        }
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getUpdates();
            }
        });
    }

    /**
     * Custom dialog for check Internet
     */
    private void showInternetDialog(String message) {
        // Stops every refresh indicator before the dialog shows. Its OK button leaves the screen
        // only when the list is empty and the fragment is visible.
        if (progress != null)
            progress.dismiss();
        swipeLayout.setRefreshing(false);
        refresh.clearAnimation();
        Utils.getDialog(activity, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if ((adapter == null || adapter.getCount() <= 0) && !isHidden()) {
                    activity.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both caches and destroys the loader. getView checks isInited and initialises it
        // again before displaying.
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
            System.gc();
        }
    }

    /**
     * Intent.setType replaces the previous type each time, so only the final "image/jpeg" applies.
     * The bitmap is inserted into MediaStore to get a URI other apps can open; if insertImage
     * returns null, the chooser gets the subject and text only.
     */
    private void shareImage(String finalTitle, String finalDescription, File file) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + finalTitle);
        intent.setType("message/rfc822");
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n" + finalTitle + "\n\n" + finalDescription);
        Utils.fixMediaDir();
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "title", null);
        if (path != null) {
            Uri screenshotUri = Uri.parse(path);
            intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        }
        intent.setType("image/jpeg");
        startActivity(Intent.createChooser(intent, getString(R.string.info_share_chooser)));
    }

    /**
     * Holds the same List object that refreshList and onHiddenChanged change through getData, so
     * those callers must call notifyDataSetChanged after each change.
     */
    private class FeedAdaptor extends BaseAdapter {

        private List<Feed> itemsAdaptor;
        private Context context;

        public FeedAdaptor(Context context, List<Feed> items) {
            super();
            this.context = context;
            this.itemsAdaptor = items;
        }

        public List<Feed> getData() {
            return this.itemsAdaptor;
        }

        @Override
        public int getCount() {
            return this.itemsAdaptor != null ? this.itemsAdaptor.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.itemsAdaptor != null ? this.itemsAdaptor.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever items are put in front.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so every widget below is either set or hidden on each
            // branch, which keeps an earlier item's content from showing.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_feed, parent, false);
            }

            final Feed itemFeed = (Feed) getItem(position);

            if (itemFeed != null) {
                String title = itemFeed.getTitle();
                String subTitle = null;
                String description = itemFeed.getDescription();
                String themeType = null;

                // Each type rewrites the displayed fields. Agenda: the subtitle becomes the
                // description, and the description becomes "Data do Evento: " plus the date, then
                // "\nLocal: " plus the place and "\n\n" plus description2, each added only when
                // present. Map: the name becomes the title and the title becomes the subtitle.
                // Other types keep a null themeType, which shows the menu_feed label.
                switch (itemFeed.getFeedType()) {
                    case AGENDA_TYPE:
                        AgendaFeed agendaFeed = (AgendaFeed) itemFeed;

                        subTitle = agendaFeed.getDescription();
                        description = "Data do Evento: " + agendaFeed.getDate() +
                                ((checkValueIfIsNotNull(agendaFeed.getLocal())) ? "\nLocal: " + agendaFeed.getLocal() : "") +
                                ((checkValueIfIsNotNull(agendaFeed.getDescription2())) ? "\n\n" + agendaFeed.getDescription2() : "");

                        themeType = activity.getString(R.string.menu_agenda);
                        break;
                    case MAP_TYPE:
                        MapFeed mapFeed = (MapFeed) itemFeed;
                        title = mapFeed.getName();
                        subTitle = mapFeed.getTitle();

                        themeType = activity.getString(R.string.menu_mapa);
                        break;
                    case INFO_TYPE:
                        InfoFeed infoFeed = (InfoFeed) itemFeed;
                        subTitle = infoFeed.getOption1();
                        themeType = infoFeed.getTheme();

                        // The "Informacoes" theme is replaced by its localised menu label; any
                        // other theme text is shown as received.
                        if ("Informacoes".equalsIgnoreCase(themeType))
                            themeType = getString(R.string.menu_informacoes);

                        break;
                    case NEW_TYPE:
                        NewsFeed newsFeed = (NewsFeed) itemFeed;
                        subTitle = newsFeed.getSubtitle();
                        themeType = activity.getString(R.string.menu_noticias);
                        break;
                    default:
                        break;

                }

                final ImageView imageView = (ImageView) v.findViewById(android.support.design.R.id.image);
                final ImageView share = (ImageView) v.findViewById(R.id.share);
                final String imageLink = itemFeed.getImage();


                if (checkValueIfIsNotNull(imageLink)) {
                    // The image and share icon are shown only when a file with the stored name
                    // exists in the app's files directory. Otherwise both are hidden.
                    final File file = new File(activity.getFilesDir(), imageLink);
                    if (file.exists()) {
                        if (!imageLoader.isInited())
                            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

                        imageLoader.displayImage("file://" + file.getPath(), imageView, options);
                        imageView.setVisibility(View.VISIBLE);
                        share.setVisibility(View.VISIBLE);


                        // Captured after the type-specific rewrites, so sharing an agenda item
                        // sends the composed date and place text.
                        final String finalTitle = title;
                        final String finalDescription = description;

                        share.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The share runs only when Utils.checkStoragePermissions returns
                                // true.
                                if (Utils.checkStoragePermissions(MainFeed.this))
                                    shareImage(finalTitle, finalDescription, file);
                            }
                        });
                    } else {
                        imageView.setVisibility(View.GONE);
                        share.setVisibility(View.GONE);
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                    share.setVisibility(View.GONE);
                }

                final TextView themeTypeView = (TextView) v.findViewById(R.id.themeType);
                if (checkValueIfIsNotNull(themeType)) {
                    themeTypeView.setText(themeType);
                } else {
                    themeTypeView.setText(R.string.menu_feed);
                }

                final TextView titleTextView = (TextView) v.findViewById(R.id.title);
                titleTextView.setText(title);

                final TextView subtitleTextView = (TextView) v.findViewById(R.id.subtitle);
                if (checkValueIfIsNotNull(subTitle)) {
                    subtitleTextView.setText(subTitle);
                    subtitleTextView.setVisibility(View.VISIBLE);
                } else {
                    subtitleTextView.setVisibility(View.GONE);
                }

                final TextView dateTextView = (TextView) v.findViewById(R.id.date);
                if (checkValueIfIsNotNull(itemFeed.getLastUpdated())) {
                    dateTextView.setText(itemFeed.getLastUpdated());
                    dateTextView.setVisibility(View.VISIBLE);
                } else {
                    dateTextView.setVisibility(View.GONE);
                }

                final TextView descriptionTextView = (TextView) v.findViewById(R.id.description);
                if (checkValueIfIsNotNull(description)) {
                    descriptionTextView.setText(description);
                    descriptionTextView.setVisibility(View.VISIBLE);
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }

                final ImageView shareLink = (ImageView) v.findViewById(R.id.shareLink);
                final String url = itemFeed.getUrl();

                // The link icon opens the URL with ACTION_VIEW. Any exception, such as no app able
                // to handle it, is caught and printed.
                if (checkValueIfIsNotNull(url)) {
                    shareLink.setVisibility(View.VISIBLE);
                    shareLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    shareLink.setVisibility(View.GONE);
                }


                // Binding the last row starts an older-page request from that row's row_num.
                // Example: the last row has row_num 15, so one request for RECORDS_OLD items
                // starts from 15. Binding row 15 again sends nothing, and after the append the new
                // last row starts the next request.
                if (position == itemsAdaptor.size() - 1) {
                    if (Utils.isOnline(activity)) {
                        //load older data
                        lastRowNum = itemFeed.getRowNum();

                        // Paging happens only while the last row number is above NO_MORE_RECORDS
                        // (-10), once per row. An item carrying that value or lower stops further
                        // older loads.
                        if (lastRowNum > NO_MORE_RECORDS && lastRowNum != requestedRowNum) {
                            requestedRowNum = lastRowNum;

                            refresh.startAnimation(AnimationUtils.loadAnimation(activity,
                                    R.anim.refresh_rotation));

                            // Older pages always send the fixed timestamp instead of the newest
                            // item's date.
                            BO.getFeedByEvent(lastRowNum, RECORDS_OLD, "2004-02-11T00:00:00.000Z", new Response.Listener<Object>() {
                                @Override
                                public void onResponse(Object response) {
                                    if (isAdded()) {
                                        Timber.e("VEIO AO OLDER DO FEED");
                                        if (progress != null)
                                            progress.dismiss();
                                        swipeLayout.setRefreshing(false);
                                        refresh.clearAnimation();

                                        // A successful page is appended. On "error",
                                        // requestedRowNum is reset so binding the same last row
                                        // retries. A null response changes nothing, so that row
                                        // will not ask again.
                                        if (response != null && !response.equals("error")) {

                                            refreshList((JSONArray) response, false);
                                        } else if ("error".equals(response)) {
                                            requestedRowNum = 0;
                                            getErrorFromBO();
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // Offline at the end of the list shows its own message. The dialog leaves
                        // the screen only if the list is empty.
                        showInternetDialog(getString(R.string.erro_message_info_2));
                    }

                }
            }

            return v;
        }


    }
}
