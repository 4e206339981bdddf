/*
 * Fetches current weather and a daily forecast over HTTP in a background task, turns each reply
 * into Weather fragments, and shows them as swipeable tabs. onCreateView starts FetchWeather,
 * whose doInBackground makes two requests in order. The parse methods append to the shared
 * fragments list, the current day first and then the forecast days. onPostExecute, back on the UI
 * thread, attaches MyPageFragmentAdapter, which reads that list, so the pager only sees what was
 * collected before it ran. A progress dialog covers the wait and can cancel the task.
 */
package pt.aldalor.thesam.weather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class WeatherMain extends Fragment
{
    private static final String CURRENT_WEATHER_URL = "http://api.openweathermap.org/data/2.5/weather";
	private static final String BASE_URL_WEATHER = "http://api.openweathermap.org/data/2.5/forecast/daily";
	private static final String KEY_AND_FORMAT_URL_WEATHER ="&units=metric&APPID=YOUR_API_KEY";
	private Activity activity;
	private ProgressDialog progress;
	private FetchWeather fetch;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	/**
	 * Filled from the background thread and read by the adapter only after onPostExecute; its
	 * order is the tab order.
	 */
	private ArrayList<Weather> fragments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.tempomain, container, false);
		activity = getActivity();
		fragments = new ArrayList<>();
		viewPager = v.findViewById(R.id.poll_viewpager);
		tabLayout = v.findViewById(R.id.tab_layout);
		// A new task is made each time the view is created; the field lets the progress dialog's
		// cancel listener reach it.
		fetch = new FetchWeather();
		fetch.execute();
		Utils.navigationBar(v,getString(R.string.menu_tempo), activity);
		return v;
	}

	private class FetchWeather extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progress = new ProgressDialog(activity);
			progress.setIndeterminate(true);
			// Touches outside do not dismiss the dialog, so cancelling it, and with it the task,
			// takes the back key.
			progress.setCanceledOnTouchOutside(false);
			progress.show();
			// Set after show() so this layout replaces the content the dialog builds when it is
			// first shown.
			progress.setContentView(R.layout.wait);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Timber.e("CHEGUEI AO CANCELAR");
					// A cancelled AsyncTask skips onPostExecute, so no pager is set up and the
					// screen is left through the back action.
					fetch.cancel(true);
					getActivity().onBackPressed();
				}
			});
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			if (progress != null)
			{
				progress.dismiss();
				progress = null;
			}
			// The adapter is attached even after a failure, showing any fragments parsed before
			// the error. Only then is the error dialog raised.
			MyPageFragmentAdapter pageAdapter = new MyPageFragmentAdapter(getChildFragmentManager());
			viewPager.setAdapter(pageAdapter);
			tabLayout.setupWithViewPager(viewPager, true);
			if(!success){
				Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.BACK_WITH_OK);
			}
		}


		@Override
		protected Boolean doInBackground(Void... params)
		{
			URL url;
			try
			{
				Date date = new Date();
				// Iteration 0 requests current weather and iteration 1 the daily forecast. When
				// the device is offline, an iteration only shows a notice and is skipped, and the
				// task still reports success.
				for(int n = 0; n < 2; n++){
					if(!Utils.isOnline(getActivity())){
						showInternetDialog();
					}else{
						// The location is chosen from the month and day of date, falling back to
						// the first city when no listed day matches.
						String location = "Amadora%2CPortugal";
						if(new SimpleDateFormat("MM:dd").format(date).equals("08:04")){
							location = "Amadora%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:05")){
							location = "Vila+Franca+de+Xira%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:06")){
							location = "Reguengos+de+Monsaraz%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:07")){
							location = "Bragança%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:08")){
							location = "Macedo+de+Cavaleiros%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:09")){
							location = "Boticas%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:10") ||
								new SimpleDateFormat("MM:dd").format(date).equals("08:11")){
							location = "Braga%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:12")){
							location = "Lousada%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:13")){
							location = "Gondomar%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:14")){
							location = "Lousã%2CPortugal";
						}else if(new SimpleDateFormat("MM:dd").format(date).equals("08:15")){
							location = "Viseu%2CPortugal";
						}
						// Both URLs share the city query plus the units and key suffix; the
						// forecast also asks for five days (cnt=5).
						if (n == 0)
						{
							/** current weather request. **/
							url = new URL(App.backendUrl(CURRENT_WEATHER_URL + "?q=" + location + KEY_AND_FORMAT_URL_WEATHER));
						} else
						{
							/**five days weather request. **/
							url = new URL(App.backendUrl(BASE_URL_WEATHER + "?q=" + location + "&cnt=5" + KEY_AND_FORMAT_URL_WEATHER));

						}
						Timber.e("Data currente utilizada no pedido = " + date.toString() + " iteracoes " + n);
						// The key value is masked before the URL is logged.
						Timber.e("URL do pedido = " + url.toString().replaceAll("APPID=[^&]*", "APPID=***"));
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						// Limits only the connect phase, to 30000 ms (30 s).
						urlConnection.setConnectTimeout(30000);
						urlConnection.connect();
						InputStream inputStream = urlConnection.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						// Only the first line is read, so the whole JSON body must arrive on one
						// line or parsing fails with JSONException.
						String json = reader.readLine();
						JSONObject jsonObject = new JSONObject(json);
						if (n == 0)
						{
							parseCurrentWeather(jsonObject, location);
						} else
						{
							parseForecast(location, jsonObject);
						}
						// Moves date forward by 24 × 60 × 60 × 1000 = 86,400,000 ms, so the
						// forecast request picks its location from the following day.
						date = new Date(date.getTime() + 24 * 60 * 60 * 1000);
					}
				}
			} catch (IOException | JSONException e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}

		private void parseForecast(String location, JSONObject jsonObject) throws JSONException
		{
			JSONArray weathers = jsonObject.getJSONArray("list");
			// Starts at 1, skipping the first list entry, so five returned days yield four pages.
			// Entry i is labelled with today plus i days.
			for (int i = 1; i < weathers.length(); i++)
			{

				JSONObject weather = weathers.getJSONObject(i);
				String humidity = weather.getString("humidity");
				String cloudchance = weather.getString("clouds");
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, i);
				String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
				String day = String.valueOf(c.get(Calendar.DATE));
				String tempMax = weather.getJSONObject("temp").getString("max");
				String tempMin = weather.getJSONObject("temp").getString("min");
				String windSpeed = weather.getString("speed");
				String rain = "0";
				if (weather.has("rain"))
				{
					rain = weather.getString("rain");
				}
				String weatherId = weather.getJSONArray("weather").getJSONObject(0).getString("id");
				// Fields go in the fixed positions Weather reads. Positions 2 and 7 stay empty,
				// and the empty temperature makes Weather show no degree symbol.
				ArrayList<String> timeValues = new ArrayList<>();
				timeValues.add(day);
				timeValues.add(month);
				timeValues.add("");
				timeValues.add(tempMax);
				timeValues.add(tempMin);
				timeValues.add(weatherId);
				timeValues.add(windSpeed);
				timeValues.add("");
				timeValues.add(rain);
				timeValues.add(humidity);
				timeValues.add(cloudchance);
				// Turns the URL-encoded query into a display name, e.g.
				// "Vila+Franca+de+Xira%2CPortugal" becomes "Vila Franca de Xira"; repeating this
				// on later passes changes nothing.
				location = location.replace("+", " ");
				location = location.replace("%2CPortugal", "");
				timeValues.add(location);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("TIME VALUES", timeValues);
				Weather tempo = new Weather();
				tempo.setArguments(bundle);
				fragments.add(tempo);

			}
		}

		private void parseCurrentWeather(JSONObject jsonObject, String location)
		{
			Calendar c = Calendar.getInstance();
			String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
			String day = String.valueOf(c.get(Calendar.DATE));
			// JSON errors are caught here, so a malformed current-weather reply adds no page but
			// does not fail the task.
			try
			{
				JSONObject mainInfo = jsonObject.getJSONObject("main");
				// Rounded to a whole number, e.g. "18.7" gives "19". temp_max and temp_min stay
				// raw, and Weather rounds them.
				String actualTemperature = String.valueOf(Math.round(Float.parseFloat(mainInfo.getString("temp"))));
				String tempMax = mainInfo.getString("temp_max");
				String tempMin = mainInfo.getString("temp_min");
				String humidity = mainInfo.getString("humidity");
				String cloudchance = jsonObject.getJSONObject("clouds").getString("all");
				// Stays empty without a rain object; Weather shows that as 0mm.
				String rain = "";
				if(jsonObject.has("rain")){
					rain = jsonObject.getJSONObject("rain").getString("3h");
				}
				ArrayList<String> timeValues = new ArrayList<>();
				timeValues.add(day);
				timeValues.add(month);
				timeValues.add( actualTemperature);
				timeValues.add(tempMax);
				timeValues.add(tempMin);
				timeValues.add(jsonObject.getJSONArray("weather").getJSONObject(0).getString("id"));
				timeValues.add(jsonObject.getJSONObject("wind").getString("speed"));
				timeValues.add("");
				timeValues.add(rain);
				timeValues.add(humidity);
				timeValues.add(cloudchance);
				timeValues.add(location.replace("+", " ").replace("%2CPortugal", ""));
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("TIME VALUES", timeValues);
				Weather tempo = new Weather();
				tempo.setArguments(bundle);
				fragments.add(tempo);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

	}

	private void showInternetDialog()
	{
		// Called from doInBackground, so the dialog is shown on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.getDialog(activity, getString(R.string.tempo_di_message), null);
			}
		});
	}

	/**
	 * Serves pages straight from fragments, one page per entry in list order.
	 */
	private class MyPageFragmentAdapter extends FragmentStatePagerAdapter
	{
		MyPageFragmentAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}

	}


}
