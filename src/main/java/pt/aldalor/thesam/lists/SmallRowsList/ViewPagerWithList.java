/*
 * Shows the stored items of one theme as ViewPager pages, one list page per subcategory, and
 * refreshes them from the back office. onCreateView reads the fragment arguments, starts a remote
 * update when online, wires the refresh button and pull-to-refresh, then calls getInfo to build
 * the pages from the local database. Each finished update arrives in responseListener, which
 * empties the shared fragments list and infos map before calling getInfo again. The inner adapter
 * reads that same fragments list, and currentPagerPosition keeps the visible page across rebuilds.
 */
package pt.aldalor.thesam.lists.SmallRowsList;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.Directory;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.bd.ItemRanking;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.SwipeRefreshCustom;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class ViewPagerWithList extends Fragment {
    
    private String theme;
    private View v;
    private ViewPager viewPager;
    private Activity activity;  
    private MyPageFragmentAdapter pageAdapter;
    private ArrayList<ListFragment> fragments;
    /**
     * Items grouped by subcategory name; being a TreeMap, its keys iterate in sorted order, so
     * pages appear sorted by subcategory.
     */
    private Map<String,ArrayList<?>> infos;
    private String currentSubcategory, currentCategory, currentImageCategory;
    private ProgressDialog progressLoad;
    private SwipeRefreshCustom swipeLayout;
    private SharedPreferences preferences;
    private BackOffice BO;
    /**
     * Holds -1 until the pager first scrolls, then the last position reported by onPageScrolled,
     * which getInfo restores after a rebuild.
     */
    private int currentPagerPosition;
    private Directory.DirectoryEnum order; 
    private ImageView refresh;

    /**
     * Runs when a remote update finishes. If the fragment is still attached it stops the icon
     * animation and the swipe spinner, empties fragments and infos, notifies the old adapter so it
     * drops its pages, and rebuilds from the database. If it is detached it only dismisses a
     * progress dialog that is still showing.
     */
    Response.Listener responseListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {

            if(isAdded()) {
                refresh.clearAnimation();
                swipeLayout.setRefreshing(false);
                // getInfo only appends to fragments and infos, so without this clearing each
                // refresh would duplicate every page.
                fragments.clear();
                infos.clear();
                pageAdapter.notifyDataSetChanged();

                try {
                    getInfo();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            else if(progressLoad != null && progressLoad.isShowing()) {
                progressLoad.dismiss();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        theme = getArguments().getString("INFO_THEME");
        v = inflater.inflate(R.layout.main_viewpager, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.agenda_viewpager);

        activity = getActivity();
        preferences = App.getInstance().getPreferences();
        fragments = new ArrayList<ListFragment>();
        infos = new TreeMap<String,ArrayList<?>>();
        // When both category and subcategory are present, getInfo shows a single rankings page;
        // otherwise the theme decides how pages are built.
        currentSubcategory = getArguments().getString("SUB_CATEGORY") != null  ? getArguments().getString("SUB_CATEGORY") : null;
        currentCategory = getArguments().getString("CATEGORY") != null  ? getArguments().getString("CATEGORY") : null;
        currentImageCategory = getArguments().getString("IMAGE_CATEGORY") != null  ? getArguments().getString("IMAGE_CATEGORY") : null;
        order = getArguments().getSerializable("ORDER") != null ? (Directory.DirectoryEnum) getArguments().getSerializable("ORDER") :  null;

        refresh = (ImageView) v.findViewById(R.id.bt_refresh);
        swipeLayout = (SwipeRefreshCustom) v.findViewById(R.id.swipe_container);
        progressLoad = new ProgressDialog(activity);
        progressLoad.setIndeterminate(true);
        progressLoad.setCancelable(false);

        // -1 means there is no page to restore on the first build.
        currentPagerPosition = -1;

        Utils.navigationBar(v, theme, activity);

        BO = App.getInstance().getBO();


        // When online, the icon starts rotating and an update is requested, but getInfo below
        // still runs at once so cached data shows while the request is pending; the pages are
        // rebuilt again when responseListener fires.
        if (Utils.isOnline(activity)) {
            Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation);
            refresh.startAnimation(rotation);

            update();
        }
        setRefreshButton();
        try {
            getInfo();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return v;
    }

    /**
     * "Resultados" and "Classificação" go through the subcategory endpoint and every other theme
     * through the info endpoint, both with the same arguments "true", 0 and 20.
     */
    private void update() {
        if (theme.equals("Resultados") || theme.equals(("Classificação")))
            BO.getUpdatesAndDeletesSubcategory("true", theme, 0, 20, responseListener);
        else
            BO.getUpdatesAndDeletesInfo("true", theme, 0, 20, responseListener);

    }

    private void navigationBar(String title) {
        TextView titleView = (TextView) v.findViewById(R.id.titlenavigationBar);
        titleView.setText(title.toUpperCase());
    }


    /**
     * The icon is made visible when online, Utils.dateEventPassed() is false, and either the
     * preference "botao"+theme is false while the theme equals the classifications menu string, or
     * that preference is true. The click and pull-to-refresh listeners are attached in every case.
     */
    private void setRefreshButton() {
        Timber.w("Estado do butao de refresh  " + preferences.getBoolean("botao"+theme,false));
        if(Utils.isOnline(activity) && !Utils.dateEventPassed() && !preferences.getBoolean("botao"+theme,false) && theme.equals(getString(R.string.menu_classificacoes))){
            v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
        }

        else if(Utils.isOnline(activity) && preferences.getBoolean("botao"+theme,false) && !Utils.dateEventPassed()){
            v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.alpha);
        }

        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isOnline(activity)) {
                    Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation);
                    refresh.startAnimation(rotation);

                    update();
                } else
                    showInternetDialog();
            }
        });

        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.black),
                getResources().getColor(android.R.color.white),
                getResources().getColor(R.color.apptheme_color),
                getResources().getColor(android.R.color.white));

        // Offline, no update runs and responseListener never fires, so the spinner has to be
        // stopped here after the internet dialog is shown.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utils.isOnline(activity))
                    update();
                else {
                    showInternetDialog();
                    swipeLayout.setRefreshing(false);
                }
            }
        });
    }


    /**
     * Builds the page list and a new adapter in one of three modes. With a category and a
     * subcategory it builds one rankings page titled by the subcategory. For "Classificação" or
     * "Resultados" it builds one page with all items of the theme. Otherwise it groups the items
     * by subcategory into infos and builds one page per key. The progress dialog covers the whole
     * build.
     */
    private void getInfo() throws SQLException{
        if(progressLoad!=null) {
            progressLoad.show();
            progressLoad.setContentView(R.layout.wait);
        }

        BDHelper db = BDHelper.getHelper();

        if (currentCategory!=null && currentSubcategory!=null) {
            List<ItemRanking> rankings = db.getRankings(currentCategory,currentSubcategory);
            navigationBar(currentSubcategory);
            Timber.e("NUMERO DE RANKINGS: " + rankings.size() + " COM CAT: " + currentCategory  + " E SUBCAT: " + currentSubcategory);
            fragments.add(ListFragment.newInstance(rankings, getString(R.string.menu_classificados), null, currentCategory, currentImageCategory));

        }
        else  {
            if(theme.equals("Classificação") || theme.equals("Resultados")) {
                List<ItemInfo> items = db.getInfo(theme);
                fragments.add(ListFragment.newInstance(items, theme, null, null, null));
            } else {
                List<ItemInfo> items = db.getInfo(theme);
                // When an order was passed, the ordered query replaces the plain result read just
                // above.
                if(order != null)
                    items = db.getInfoOrdered(theme, order);

                for (int i = 0; i < items.size(); i++) {
                    ItemInfo item = items.get(i);
                    String subcategory = item.getSubcategory();
                    // Items with no subcategory, or one ending in "null", go under a single
                    // localized placeholder name and share one page.
                    if (subcategory == null || subcategory.endsWith("null"))
                        subcategory = getString(R.string.info_sem_subcategoria);

                    if (infos.containsKey(subcategory)) {
                        ArrayList<ItemInfo> myInfo = (ArrayList<ItemInfo>) infos.get(subcategory);
                        myInfo.add(item);
                        infos.put(subcategory, myInfo);
                    } else {
                        ArrayList<ItemInfo> myInfo = new ArrayList<ItemInfo>();
                        myInfo.add(item);
                        infos.put(subcategory, myInfo);
                    }
                }

                // In order mode no subcategory is passed to the page. Otherwise the key is passed,
                // and the adapter's page title comes from getSubcategory().
                for (String subcategory : infos.keySet()) {
                    if(order != null)
                        fragments.add(ListFragment.newInstanceWithOrder(infos.get(subcategory), theme, order));
                    else
                        fragments.add(ListFragment.newInstance(infos.get(subcategory), theme, subcategory, null,null));
                }

                // A theme with no items still gets one empty page, so the pager has something to
                // show.
                if (infos.keySet().size() == 0) {
                    fragments.add(ListFragment.newInstance(new ArrayList<>(), theme, null, null, null));
                }
            }
        }

        pageAdapter = new MyPageFragmentAdapter(getChildFragmentManager());
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Hands the current page's list view to the swipe layout and records the position
                // so the next rebuild can return to it.
                if(fragments!=null && fragments.size()>0 && fragments.get(position) != null) {
                    swipeLayout.setMyScrollableView(fragments.get(position).getListView());
                }
                currentPagerPosition = position;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is enabled only while the pager is not being dragged or
                // settling, so a horizontal swipe does not start a refresh.
                swipeLayout.setEnabled(state==ViewPager.SCROLL_STATE_IDLE);
            }
        });
        PagerTabStrip mPagerTabStrip = (PagerTabStrip)v.findViewById(R.id.pagertabstrip);
        // The tab strip is hidden when there is at most one page, as in the rankings and
        // single-list modes.
        if (fragments.size() <= 1) {
            mPagerTabStrip.setVisibility(View.GONE);
        } else {
            mPagerTabStrip.setVisibility(View.VISIBLE);
        }

        if (progressLoad != null && progressLoad.isShowing())  progressLoad.dismiss();

        // Returns to the page the user was on before a refresh; on the first build the pager stays
        // at page 0.
        if(currentPagerPosition != -1) {
            viewPager.setCurrentItem(currentPagerPosition);
        }

    }

    private void showErrorDialog() {
        final Dialog errorLayout = new Dialog(activity);
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.custom_errordialog);
        errorLayout.setCancelable(true);

        Button ok_button = (Button) errorLayout.findViewById(R.id.error_ok);
        ok_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorLayout.dismiss();
            }
        });

        errorLayout.show();

    }

    /**
     * Shown whenever a refresh is requested while offline.
     */
    private void showInternetDialog() {
        Utils.getDialog(activity, getString(R.string.erro_message_info), null);
    }

    /**
     * Reads the outer fragments list directly, so it has to be notified whenever that list
     * changes, as responseListener does before clearing it.
     */
    public class MyPageFragmentAdapter extends FragmentStatePagerAdapter {
        public MyPageFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from each page's subcategory, and an empty string is used when there are
            // no pages.
            return ((fragments.size()>0) ? fragments.get(position).getSubcategory() : "");
        }
    }


}
