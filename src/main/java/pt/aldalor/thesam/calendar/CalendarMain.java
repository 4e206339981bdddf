/*
 * Shows locally stored agenda items as a swipeable pager with one page per day, optionally
 * filtered by a tag passed in the arguments. onCreateView builds the pages at once through
 * getAgenda, then getData asks the back office for an update when online. When that update
 * answers, the shared collections are cleared and getAgenda rebuilds the pages from the database.
 * The refresh button and pull-to-refresh both route to getData.
 */
package pt.aldalor.thesam.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.Response;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemCalendar;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.SwipeRefreshCustom;
import pt.aldalor.thesam.zcustoms.Utils;

public class CalendarMain extends Fragment {
	/**
	 * Serves pages straight from the fragments list, so that list may change only together with
	 * notifyDataSetChanged or a new adapter.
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
			return fragments.size()>0?fragments.get(position).getDate():"";
		}
	}

	private View v;
	private String tag;
	private String theme;
	/**
	 * Items grouped by their "dd/MM" label; dates holds the labels in first-seen order and
	 * fragments one page per label in that order, so index i matches across both lists.
	 */
	private Map<String, ArrayList<ItemCalendar>> agendas;
	private ArrayList<String> dates;
	private ArrayList<Calendar> fragments;
	private ImageView refresh;
	private SwipeRefreshCustom swipeLayout;
	private BackOffice BO;
	private Activity activity;
	private MyPageFragmentAdapter pageAdapter;
	private int currentPagerPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.main_viewpager,container,false);
		activity=getActivity();
		fragments=new ArrayList<Calendar>();
		agendas = new TreeMap<String, ArrayList<ItemCalendar>>();
		dates=new ArrayList<String>();
		refresh=(ImageView)v.findViewById(R.id.bt_refresh);
		swipeLayout=(SwipeRefreshCustom)v.findViewById(R.id.swipe_container);
		tag=null;
		theme=getString(R.string.agenda);

		if(getArguments()!=null) {
			tag=getArguments().getString("TAG");
			theme=getArguments().getString("INFO_THEME");
		}

		setRefreshButton();
		getAgenda(tag);
		currentPagerPosition=-1;
		BO=App.getInstance().getBO();		
		getData();
		Utils.navigationBar(v, theme, activity);

		return v;
	}

	/**
	 * Offline, the spinner and pull indicator stop at once; online, they stop only when the update
	 * answers.
	 */
	public void getData(){
		if(Utils.isOnline(activity)){
			refresh.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation));
			BO.getUpdateAgendaByDate(new Response.Listener<Object>() {
				@Override
				public void onResponse(Object response) {
					refresh.clearAnimation();
					swipeLayout.setRefreshing(false);
					// Clearing and notifying before rebuilding stops the adapter serving stale
					// pages; the rebuild is skipped once the fragment is detached, since getAgenda
					// needs its view and child fragment manager.
					fragments.clear();
					agendas.clear();
					dates.clear();
					pageAdapter.notifyDataSetChanged();
					if(isAdded())
						getAgenda(tag);
				}
			});
		}
		else {
			refresh.clearAnimation();
			swipeLayout.setRefreshing(false);
		}
	}

	private void setRefreshButton() {
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				getData();
			}
		});
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {				
			@Override
			public void onRefresh() {
				getData();		
			}
		});
		swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.black), 
				getResources().getColor(android.R.color.white), 
				getResources().getColor(R.color.apptheme_color), 
				getResources().getColor(android.R.color.white));
	}

	/**
	 * Expects agendas, dates and fragments to be empty on entry, as onCreateView and getData leave
	 * them.
	 */
	private void getAgenda(String tag){
		BDHelper db=BDHelper.getHelper();
		List<ItemCalendar> items=null;
		try {	items=db.getAgenda(tag);	} catch (SQLException e) {	e.printStackTrace();	} 
		for(int i=0;i<items.size();i++){
			ItemCalendar item=items.get(i);
			String data=item.getData();
			try {
				// A stored yyyy-MM-dd value becomes its dd/MM form, so the same day and month in
				// different years share one page; if parsing fails the raw string is the key.
				Date d=new SimpleDateFormat("yyyy-MM-dd").parse(data);
				data=new SimpleDateFormat("dd/MM").format(d);
			} catch (ParseException e) {	e.printStackTrace();	}
			if(agendas.containsKey(data)){
				ArrayList<ItemCalendar> myAgenda=agendas.get(data);
				myAgenda.add(item);
				agendas.put(data, myAgenda);
			}
			else{
				ArrayList<ItemCalendar> myAgenda=new ArrayList<ItemCalendar>();
				myAgenda.add(item);
				agendas.put(data, myAgenda);
				dates.add(data);
			}
		}
		// Pages follow the order in dates, which is the order the database returned, not the
		// sorted order of the TreeMap keys.
		for(int i=0;i<agendas.size();i++){
			fragments.add(Calendar.newInstance(agendas.get(dates.get(i)), dates.get(i), theme));
		}
		PagerTabStrip tabStrip = (PagerTabStrip) v.findViewById(R.id.pagertabstrip);
		// The strip is decided before the placeholder below is added, so an empty agenda shows one
		// page with a null date and no tabs.
		if(fragments.size()<1)
			tabStrip.setVisibility(View.GONE);
		else
			tabStrip.setVisibility(View.VISIBLE);

		if(agendas.keySet().size()==0)
			fragments.add(Calendar.newInstance(new ArrayList<ItemCalendar>(), null));
		ViewPager viewpager = (ViewPager) v.findViewById(R.id.agenda_viewpager);
		pageAdapter=new MyPageFragmentAdapter(getChildFragmentManager());
		viewpager.setAdapter(pageAdapter);
		// SelectedDay must match a page label exactly; the loop does not break, so the last match
		// wins, and with no match the no-content view replaces the swipe layout.
		if(getArguments()!=null && getArguments().containsKey("SelectedDay")){
			String date = getArguments().getString("SelectedDay");
			boolean hasDate=false;
			for(int i=0;i<fragments.size();i++){
				if(date.equals(fragments.get(i).getDate())){
					viewpager.setCurrentItem(i);
					hasDate=true;
				}
			}
			if(!hasDate){
				View noContent=v.findViewById(R.id.no_content_available);
				noContent.setVisibility(View.VISIBLE);
				swipeLayout.setVisibility(View.GONE);
			}
		}
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Points the swipe layout at the list of the page being scrolled.
				if(fragments!=null && fragments.size()>0){
					if(fragments.get(position)!=null)
						swipeLayout.setMyScrollableView(fragments.get(position).getListView());
				}
				currentPagerPosition=position;
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				// Pull-to-refresh is allowed only while the pager is idle, so a horizontal drag
				// cannot start a refresh.
				swipeLayout.setEnabled(state==ViewPager.SCROLL_STATE_IDLE);
			}
		});
		// Today's "dd/MM" label, when present, is selected after the SelectedDay handling and so
		// overrides it.
		if(dates.size()>=1){
			String novaDate=new SimpleDateFormat("dd/MM").format(new Date());
			if(dates.contains(novaDate)){
				int i=0;
				while(i!=dates.size()){
					if(dates.get(i).equals(novaDate)){
						viewpager.setCurrentItem(i);
						currentPagerPosition=i;
						break;
					}
					i++;
				}				
			}
		}
	}


}
