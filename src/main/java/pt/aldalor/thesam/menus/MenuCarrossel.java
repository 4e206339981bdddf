/*
 * Shows the database's "Parceiros" items in a cover-flow carousel and opens a DetailFragment for
 * the tapped item. onCreateView inflates the layout, puts up a non-cancelable wait dialog, and
 * sets up the shared ImageLoader and two sets of display options. onResume reloads the list,
 * builds a new adapter, restores the last tapped position and wires the click listener. The
 * adapter and the listener index the same list instance. The wait dialog is closed either when the
 * list comes back empty or when the adapter builds an item view.
 */
package pt.aldalor.thesam.menus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.lists.SmallRowsList.DetailFragment;
import pt.aldalor.thesam.zcustoms.Utils;

public class MenuCarrossel extends Fragment 
{
	private View v;
	private BDHelper db; 
	private List<ItemInfo> carrosselItems;
	private ImageLoader imageLoader;
	protected DisplayImageOptions options;
	protected DisplayImageOptions optionsRounded;
	private MainActivity activity;
	private SharedPreferences preferences;
	/**
	 * Shown in onCreateView and not cancelable, so it blocks the screen until onResume or
	 * getCoverFlowItem dismisses it.
	 */
	ProgressDialog progress; 
	/**
	 * Position of the last tapped item, 0 at first; it is only a field, so it lasts as long as
	 * this fragment instance.
	 */
	int currentIndex;
	

	public static MenuCarrossel newInstance() 
	{
		return new MenuCarrossel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// With no parent container no view is inflated, and none of the fields below get set.
		if (container == null) 
		{
			return null;
		}
		v = inflater.inflate(R.layout.menu_carrossel, container, false);	

		activity = (MainActivity) getActivity();
		db = BDHelper.getHelper();
		progress = new ProgressDialog(getActivity());
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		// Called after show(), because the dialog builds its own layout when first shown; this
		// replaces that layout with the wait layout.
		progress.setContentView(R.layout.wait);
		// Only on Lollipop and later is the dialog window background made transparent; older
		// versions keep the default frame.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		imageLoader=ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so this init runs again every time the view is
		// created.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		// Carousel images use the launcher icon while loading and on failure, and ic_empty for an
		// empty URI. They are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel
		// instead of 4.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Rounded variant with radius 50 and loginbt for every placeholder case; it is only used
		// by the register button in onStart.
		optionsRounded = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(50))
				.showStubImage(R.drawable.loginbt)
				.showImageForEmptyUri(R.drawable.loginbt)
				.showImageOnFail(R.drawable.loginbt)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		preferences = App.getInstance().getPreferences();

		initButtons();

		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, after onCreateView has filled activity, preferences, imageLoader
		// and optionsRounded.
		Utils.setRegisterButton(activity, preferences, imageLoader, optionsRounded);		
	}

	//=============================================
	// GETTERS
	//=============================================

	private Button getButton(int id)
	{
		// Only valid after v is inflated; the cast fails if the id belongs to a non-Button view.
		return (Button) v.findViewById(id);
	}

	//=============================================
	// METHODS TO CREATE VIEW
	//=============================================
	private void initButtons()
	{
	}

	@SuppressWarnings("rawtypes")
	@SuppressLint("SdCardPath")
	@Override
	public void onResume()
	{
		super.onResume();
		// Skips all work when the fragment is not attached to an activity.
		if(isAdded())
		{
			Log.w("Coverflow","ON RESUME DO MENU");	
			carrosselItems = new ArrayList<ItemInfo>();

			// Reloaded on each resume so the carousel follows the database; the click listener
			// below reads positions from this same list.
			carrosselItems =  db.getInfo("Parceiros");

			// An empty list means getCoverFlowItem is never called, so the wait dialog has to be
			// dismissed here instead.
			if(carrosselItems.isEmpty())
			{
				if(progress!=null) progress.dismiss();
			}
			FancyCoverFlowSampleAdapter coverFlowAdapter = new FancyCoverFlowSampleAdapter(activity, carrosselItems);


			final FancyCoverFlow fancyCoverFlow = (FancyCoverFlow) v.findViewById(R.id.fancyCoverFlow);
			fancyCoverFlow.setAdapter(coverFlowAdapter);

			// On first resume this selects item 0; after tapping, say, the third item
			// (currentIndex 2), coming back re-centres that item.
			fancyCoverFlow.setSelection(currentIndex);

			fancyCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					Bundle bundle = new Bundle();

					// The carousel position is used directly as the list index, matching
					// getItemId, which returns the position.
					ItemInfo item = carrosselItems.get(position);
					currentIndex = position;

					// Every item field is copied under a plain string key; renaming a key must be
					// matched wherever the bundle is read.
					bundle.putString("id", item.getId());
					bundle.putString("title", item.getTitle());
					bundle.putString("theme", item.getTheme());
					bundle.putString("description", item.getDescription());
					bundle.putString("url", item.getUrl());
					bundle.putString("imageLink", item.getImageLink());
					bundle.putString("option_1", item.getOption_1());
					bundle.putString("option_2", item.getOption_2());
					bundle.putString("option_3", item.getOption_3());
					bundle.putString("option_4", item.getOption_4());
					
					DetailFragment info = new DetailFragment();
					info.setArguments(bundle);

					activity.performTransaction(info);

				}
			});
		}
	}

	//=============================================
	// COVERFLOW ADAPTER
	//=============================================

	public class FancyCoverFlowSampleAdapter extends FancyCoverFlowAdapter 
	{

		/**
		 * Same list instance as carrosselItems, so getCount and the click listener agree on
		 * positions.
		 */
		private List<ItemInfo> mList; 
		private LayoutInflater inflater = null;
		private Activity mContext;
		/**
		 * Instance field overwritten for each built row; it is meaningful only within one
		 * getCoverFlowItem call.
		 */
		private File file;
		private ItemInfo item;

		public FancyCoverFlowSampleAdapter(Activity context, List<ItemInfo> list) 
		{
			this.mContext = context;
			this.mList = list;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return this.mList.size();
		}

		@Override
		public ItemInfo getItem(int i) {
			return this.mList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getCoverFlowItem(int i, View reuseableView,final  ViewGroup viewGroup)
		{

			View v = reuseableView;
			ItemInfo item = getItem(i);
			// Any built item view closes the wait dialog, so the first row drawn ends the loading
			// state.
			if(progress!=null) progress.dismiss();
			Log.w("MENU","child");


			if (v == null) 
			{
				Log.w("MENU","child null");

				// A fresh row is inflated from row_coverflow and filled for item i.
				v = inflater.inflate(R.layout.row_coverflow, viewGroup, false);

				RelativeLayout mainWidget = (RelativeLayout) v.findViewById(R.id.widget_coverflow);
				RelativeLayout mainWidget2 = (RelativeLayout) v.findViewById(R.id.widget_coverflow_main);

				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Sizes are in raw pixels. mdpi and hdpi get 250x250, xhdpi gets 500x500, and
				// xxhdpi and xxxhdpi get 600x600. Any other density, such as ldpi or tvdpi, keeps
				// the layout's own size. Both containers share one params object.
				if(metrics.densityDpi==DisplayMetrics.DENSITY_HIGH || metrics.densityDpi==DisplayMetrics.DENSITY_MEDIUM)
				{
					Log.w("MENU", "DisplayMetrics Entrou no if: "+metrics.densityDpi);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(250, 250);

					mainWidget.setLayoutParams(params);
					mainWidget2.setLayoutParams(params);
				}
				
				else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) 
				{
					Log.w("MENU", "DisplayMetrics Entrou no if: "+metrics.densityDpi);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(500, 500);

					mainWidget.setLayoutParams(params);
					mainWidget2.setLayoutParams(params);
				}
				else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH || metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) 
				{
					Log.w("MENU", "DisplayMetrics Entrou no if: "+metrics.densityDpi);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(600, 600);

					mainWidget.setLayoutParams(params);
					mainWidget2.setLayoutParams(params);
				}


				TextView tv = (TextView) v.findViewById(R.id.text_title);
				Log.w("MENU","child text");

				tv.setText(item.getTitle());


				ImageView iv = (ImageView) v.findViewById(R.id.image_main);

				Log.w("MENU","child main");


				try 
				{
					// A null link or the literal text "null" falls back to the thumbnail. For
					// example, imageLink "null" loads getThumbnail() from the app files directory.
					if(item.getImageLink()!=null && !item.getImageLink().equals("null"))
					{
						file = new File(getActivity().getFilesDir(), item.getImageLink());
						Log.w("MENU","imagem grande "+file.getName());
					}
					else
					{
						file = new File(getActivity().getFilesDir(), item.getThumbnail());
						Log.w("MENU","thumbnail "+file.getName());
					}

					Log.w("MENU","child file "+file.getName());

					// If the file is missing, nothing is loaded and the ImageView keeps what the
					// layout gives it; nothing is downloaded.
					if (file.exists()) 
					{
						Log.w("MENU","child file exists");
						// Re-initialises the singleton only if something left it uninitialised
						// since onCreateView.
						if(!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
						imageLoader.displayImage("file://"+file.getPath(), iv, options);
					} 
					
				} 
				catch (Exception e)
				{
					// Any failure, such as new File throwing NullPointerException on a null
					// thumbnail name, is printed, and the row is still returned with its title
					// set.
					e.printStackTrace();
				}				
			} 
			else
			{
				v = null;
			}

			return v;
		}
	}

	//=============================================
	// ALERT DIALOG
	//=============================================

	private void showInternetDialog()
	{
		// Passes the no_internet_menu text to Utils.getDialog with a null third argument.
		Utils.getDialog(activity, getString(R.string.no_internet_menu), null);
	}
}
