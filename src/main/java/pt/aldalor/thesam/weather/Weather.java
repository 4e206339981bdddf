/*
 * Displays one day's weather from a list of strings passed in its arguments under "TIME VALUES".
 * onCreateView inflates the layout, then fills every field from fixed list positions: 0 day, 1
 * month, 2 current temperature, 3 max, 4 min, 5 condition ID, 6 wind speed, 8 rain, 9 humidity, 10
 * cloud cover and 11 city.
 */
package pt.aldalor.thesam.weather;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;

import pt.aldalor.thesam.R;

public class Weather extends Fragment
{
	private View v;
	private ArrayList<String> values;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no parent container there is nothing to attach to, so no view is built and the
		// argument list is never read.
		if (container == null)
		{
			return null;
		}
		v = inflater.inflate(R.layout.weather, container, false);
		values = getArguments().getStringArrayList("TIME VALUES");

		try
		{
			setNameCity();
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		setTimeValues();
		return v;
	}

	@SuppressLint("SimpleDateFormat")
	private void setNameCity() throws ParseException
	{
		TextView city = v.findViewById(R.id.cityName);
		// Index 11 holds the city name, which WeatherMain has already stripped of its URL
		// encoding.
		city.setText(values.get(11));
	}

	private void setTimeValues()
	{

		TextView dateDia = v.findViewById(R.id.day);
		TextView dateMes = v.findViewById(R.id.month);
		TextView actualTempo = v.findViewById(R.id.degrees);
		TextView actualTempoSimbolo = v.findViewById(R.id.degreesSymbol);
		TextView maxTempo = v.findViewById(R.id.degreesMax);
		TextView minTempo = v.findViewById(R.id.degreesMin);
		ImageView icone = v.findViewById(R.id.icon);
		TextView vento = v.findViewById(R.id.windspeed);
		TextView precipitacao = v.findViewById(R.id.precipitation);
		TextView humidade = v.findViewById(R.id.humidity);
		TextView percentagemnuvens = v.findViewById(R.id.chanceofclouds);
		TextView weatherType = v.findViewById(R.id.weatherType);

		dateDia.setText(values.get(0));
		dateMes.setText(values.get(1));
		// Index 12 holds the degree symbol shown beside the current temperature. With the 12
		// supplied entries (0 to 11), this add appends. An empty temperature, as forecast days
		// have, gets an empty symbol.
		if(values.get(2).isEmpty()){
			values.set(2, "");
			values.add(12, "");
		}else{
			values.add(12, "º");
		}
		actualTempo.setText(values.get(2));
		actualTempoSimbolo.setText(values.get(12));
		// Temperatures are parsed and rounded, so "21.6" becomes "22ºc"; a non-numeric string
		// throws NumberFormatException.
		maxTempo.setText(Math.round(Float.parseFloat(values.get(3))) + "ºc");
		minTempo.setText(Math.round(Float.parseFloat(values.get(4))) + "ºc");

		vento.setText(values.get(6) + "m/s");

		// An empty rain value, which the current-weather list gives when the response has no rain,
		// is shown as "0mm".
		if(values.get(8).isEmpty()){
			values.set(8, "0");
		}
		precipitacao.setText(values.get(8) + "mm");
		// If the list is too short to hold index 9 or 10, the matching field is hidden instead of
		// failing.
		try
		{
			humidade.setText(values.get(9) + "%");
			humidade.setVisibility(View.VISIBLE);
		} catch (IndexOutOfBoundsException e)
		{
			humidade.setVisibility(View.GONE);
		}
		try
		{
			percentagemnuvens.setText(values.get(10) + "%");
			percentagemnuvens.setVisibility(View.VISIBLE);
		} catch (IndexOutOfBoundsException e)
		{
			percentagemnuvens.setVisibility(View.GONE);
		}

		// Order matters: the exact IDs "800" and "801" are tested before the "80" prefix, and
		// "500" to "503" before the wider "5" prefix. Any ID that matches no branch falls to the
		// mist icon.
		String weatherTypeId = values.get(5);
		if (weatherTypeId.equals("800"))
		{
			icone.setImageResource(R.drawable.sunny);
			weatherType.setText(getString(R.string.clear_sky));
		} else if (weatherTypeId.equals("801"))
		{
			icone.setImageResource(R.drawable.partly_cloudy);
			weatherType.setText(getString(R.string.few_clouds));
		} else if (weatherTypeId.startsWith("80"))
		{
			icone.setImageResource(R.drawable.cloudy);
			weatherType.setText(getString(R.string.cloudy));
		} else if (weatherTypeId.startsWith("6"))
		{
			icone.setImageResource(R.drawable.snowy);
			weatherType.setText(getString(R.string.snow));
		} else if (weatherTypeId.equals("500") || weatherTypeId.equals("501") || weatherTypeId.equals("502")
				|| weatherTypeId.equals("503"))
		{
			icone.setImageResource(R.drawable.drizzly);
			weatherType.setText(getString(R.string.light_rain));
		} else if (weatherTypeId.startsWith("5") || weatherTypeId.startsWith("3"))
		{
			icone.setImageResource(R.drawable.rainy);
			weatherType.setText(getString(R.string.rainy));
		} else if (weatherTypeId.startsWith("2") || weatherTypeId.startsWith("90") || weatherTypeId.startsWith("96"))
		{
			icone.setImageResource(R.drawable.stormy);
			weatherType.setText(getString(R.string.thunderstorm));
		} else
		{
			icone.setImageResource(R.drawable.mist);
			weatherType.setText(getString(R.string.mist));
		}
	}
}
