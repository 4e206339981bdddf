/*
 * Offers two buttons that each open a CalendarDayList with TAG "SPN" or "APEDT" through
 * performTransaction, which requires the host activity to be MainActivity. The navigation bar
 * title comes from the INFO_THEME argument, or the agenda string when no arguments exist.
 */
package pt.aldalor.thesam.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

public class PreCalendar extends Fragment{

	private View v;
	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.pre_calendar,container,false);	
		activity=getActivity();

		initButtons();

		if(getArguments()!=null)
			Utils.navigationBar(v, getArguments().getString("INFO_THEME"), activity);
		else
			Utils.navigationBar(v, getString(R.string.agenda), activity);
		
		return v;
	}

	/**
	 * Looks up inside the inflated view, so onCreateView must set v before initButtons runs.
	 */
	private FrameLayout getButton(int appID) {
		return (FrameLayout)v.findViewById(appID);
	}
	/**
	 * Each click builds a new bundle and fragment, so repeated taps open separate instances.
	 */
	private void initButtons(){
		getButton(R.id.button_spn).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("TAG", "SPN");
				Fragment frag = new CalendarDayList();
				frag.setArguments(bundle);
				((MainActivity) activity).performTransaction(frag);	
			}
		});
		getButton(R.id.button_apedt).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("TAG", "APEDT");
				Fragment frag = new CalendarDayList();
				frag.setArguments(bundle);
				((MainActivity) activity).performTransaction(frag);
			}
		});
	}
}
