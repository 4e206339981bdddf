/*
 * Menu fragment whose text entries each open another screen through
 * MainActivity.performTransaction. The list screens receive an INFO_THEME string that selects
 * their content. The map entry first checks location permissions; if they are missing,
 * onRequestPermissionsResult continues the same path once they are granted. startMap then needs
 * Play services, and a stored preference picks the friends map or the public map.
 */
package pt.aldalor.thesam.menus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.lists.DetailedList;
import pt.aldalor.thesam.lists.SmallRowsList.ViewPagerWithList;
import pt.aldalor.thesam.map.TraceFriendsMap;
import pt.aldalor.thesam.map.TracePublicMap;
import pt.aldalor.thesam.weather.WeatherMain;
import pt.aldalor.thesam.zcustoms.Utils;

public class MenuMais extends Fragment
{
	private View v;
	/**
	 * Stored as a plain Activity and cast to MainActivity at each use, so hosting this fragment
	 * elsewhere fails on the first click.
	 */
	private Activity activity;
	private SharedPreferences preferences;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		v = inflater.inflate(R.layout.mais, container, false);
		
		activity = getActivity();
		
		preferences = App.getInstance().getPreferences();
		
		initButtons();
		
		// Adds the navigation bar with the "back" label to the inflated view.
		Utils.navigationBar(v, getString(R.string.back), getActivity());
		
		return v;
	}
	
	/**
	 * Only regulamento, resultados and tempo are bolded; the other ids come back unchanged.
	 * initButtons looks up each id once.
	 */
	private TextView getTextView(int id)
	{
		TextView tv = (TextView) v.findViewById(id);
		
		switch (id)
		{
		case R.id.regulamento:
		case R.id.resultados:
		case R.id.tempo:
			Utils.setBoldText(tv);
			break;
		}
		
		return tv;
	}
	
	private void initButtons()
	{
		getTextView(R.id.equipas).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				Fragment frag = new ViewPagerWithList();
				
				// Theme names here are fixed literals, while regulamento uses a localized string
				// resource.
				bundle.putString("INFO_THEME", "Equipas");
				frag.setArguments(bundle);
				
				((MainActivity)activity).performTransaction(frag);
			}
		});
		
		getTextView(R.id.resultados).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				Fragment frag = new ViewPagerWithList();

				bundle.putString("INFO_THEME", "Resultados");
				frag.setArguments(bundle);

				((MainActivity)activity).performTransaction(frag);
			}
		});
		
		getTextView(R.id.tempo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity)activity).performTransaction(new WeatherMain());
			}
		});
		
		getTextView(R.id.classificacao).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				Fragment frag = new ViewPagerWithList();

				bundle.putString("INFO_THEME", "Classificação");
				frag.setArguments(bundle);

				((MainActivity)activity).performTransaction(frag);
			}
		});
		
		getTextView(R.id.mapa).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If this returns false, nothing opens now; the map can still start from
				// onRequestPermissionsResult after a grant.
				if (Utils.checkLocationPermissions(MenuMais.this))
				{
					startMap();
				}
			}
		});
		
		getTextView(R.id.regulamento).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				Fragment frag = new DetailedList();

				bundle.putString("INFO_THEME", getString(R.string.menu_regulamento));
				frag.setArguments(bundle);

				((MainActivity)activity).performTransaction(frag);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// A denial shows the toast whatever the request code; only the location code opens the map
		// when granted.
		if (Utils.checkGrantedPermissions(grantResults))
		{
			switch (requestCode)
			{
				// A case label needs a compile-time constant, so Utils.LOCATION_PERMISSIONS must
				// stay one.
				case Utils.LOCATION_PERMISSIONS:
					startMap();
					break;
			}
		} else
		{
			Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startMap()
	{
		// Without Play services no map is started and no message is shown here.
		if (((MainActivity) activity).checkPlayServices())
		{
			// A missing key defaults to "FALSE". Only "true" in any letter case picks the friends
			// map; any other value opens the public map.
			if(preferences.getString("IS_FRIENDS_TRACE", "FALSE").equalsIgnoreCase("TRUE"))
			{
				((MainActivity) activity).startNewIntent(TraceFriendsMap.class);
			}
			else
			{
				((MainActivity) activity).startNewIntent(TracePublicMap.class);
			}
		}
	}
	
}
