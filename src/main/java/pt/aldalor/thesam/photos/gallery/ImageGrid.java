/*
 * Shows a grid of thumbnails for the items of one theme, optionally narrowed to a subcategory,
 * read from the local database through BDHelper. onCreateView reads the arguments, builds the grid
 * and its adapter from the stored rows, and, when the device is online, asks the BackOffice for
 * updates under a blocking progress dialog. A null response reloads the rows and replaces the
 * adapter. The adapter and the click listener both read the shared itemsAdaptor list, so a tap
 * opens ImageDetail for the row shown at that position.
 */
package pt.aldalor.thesam.photos.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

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
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

public class ImageGrid extends Fragment {

	private BackOffice BO;
	
	/**
	 * Theme name from the arguments. It is sent to the backend, used for the database queries and
	 * passed on to ImageDetail.
	 */
	private String theme;
	
	/**
	 * Subcategory name, not its id. When it is null, every item of the theme is listed.
	 */
	private String subcategory;
	
	protected AbsListView listView;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	
	/**
	 * Rows behind the grid. It may be null when the subcategory query fails, and the adapter then
	 * treats it as an empty list.
	 */
	private List<ItemInfo> itemsAdaptor;
	
	private ProgressDialog progress;
	
	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.photos_gallery, container, false);
		
		activity = getActivity();
		
		theme = getArguments().getString("INFO_THEME", null);
		subcategory = getArguments().getString("SUBCATEGORY", null);
		
		// The navigation bar gets the theme as it was passed in, before the rename below, so it
		// still sees "WALLPAPER".
		Utils.navigationBar(v, theme, activity);
		
		// Later queries and the detail screen use the mixed-case form, so "WALLPAPER" becomes
		// "Wallpaper". Any other theme is kept as is.
		if (theme.equals("WALLPAPER")) {
			theme = "Wallpaper";
		}
		
		BO = App.getInstance().getBO();
		
		// Not cancelable, so the user cannot dismiss it while update() runs; the response listener
		// closes it.
		progress = new ProgressDialog(container.getContext());
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		
		BDHelper db = BDHelper.getHelper();
		
	    imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	    // Thumbnails with no URI, or that fail to load, show ic_empty. RGB_565 uses two bytes per
	    // pixel instead of four.
	    options = new DisplayImageOptions.Builder()
		    .showImageForEmptyUri(R.drawable.ic_empty)
		    .showImageOnFail(R.drawable.ic_empty)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .build();
		    
		listView = (GridView) v.findViewById(R.id.gridview);
        // Shown in place of the grid whenever the adapter has no items, including when getItems
        // returned null.
        listView.setEmptyView(v.findViewById(R.id.no_content_available));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Bundle bundle = new Bundle();
	        	bundle.putString("INFO_THEME", theme); 
				// The id is taken from the list at click time, so it matches the adapter the grid
				// currently shows.
				bundle.putString("ITEM_ID", itemsAdaptor.get(position).getId());
				
				Fragment frag = new ImageDetail();
				frag.setArguments(bundle);
				
				((MainActivity) activity).performTransaction(frag);
	        	
			}
		});
   		
		// The stored rows are shown at once; update() below can replace them after the backend
		// answers.
		itemsAdaptor = getItems(db);
		
	    listView.setAdapter(new ImageAdapter());
	    
	    if (Utils.isOnline(activity)) {
	    	update();
	    }
	    else {
	    	// Fechar a progressDialog caso a conexão seja alterada
	    	if (progress != null && progress.isShowing()) {
	    		progress.dismiss();
	    	}
	    }
	    
	    return v;
	}
	
	/**
	 * A null response counts as success and reloads the grid from the database. Any other response
	 * shows the error dialog instead, while the fragment is still added.
	 */
	private void update() {
		if (progress != null) {
			progress.show();
			progress.setContentView(R.layout.wait);
		}
		BO.getUpdatesAndDeletesSubcategory(null, theme, 0, 20, new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				// The dialog is closed first, on success and on error alike.
				if (progress != null)
					progress.dismiss();

				if (response == null) {
					if (isAdded()) {
						BDHelper db = BDHelper.getHelper();
						itemsAdaptor = getItems(db);
						// A new adapter is set so that the grid redraws from the reloaded list.
						listView.setAdapter(new ImageAdapter());
					}
				}
				else if (isAdded()) {
					// Like the views above, the error dialog needs the fragment still added.
					showErrorDialog();
				}
			}
		});
	}

	/** The theme's rows, or only those of the subcategory that PreGallery passes. */
	private List<ItemInfo> getItems(BDHelper db) {
		if (subcategory == null) {
			return db.getInfo(theme);
		}
		try {
			return db.getInfoByThemeAndSubcat(theme, subcategory);
		} catch (SQLException e) {
			e.printStackTrace();
			// A null list here makes the adapter count zero, so the empty view appears.
			return null;
		}
	}

	private void showErrorDialog() {
		Utils.showDialog(activity, getString(R.string.error_message), Utils.DO_NOTHING);
	}
	
	/**
	 * Adapts itemsAdaptor to the grid. The item id is simply the position.
	 */
	public class ImageAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return itemsAdaptor != null ? itemsAdaptor.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return itemsAdaptor != null ? itemsAdaptor.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when the grid has none to reuse.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.photo_gallery_item, parent, false);
	        }
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.itemgallery);
			String thumbnailT = ((ItemInfo) getItem(position)).getThumbnail();
			
			if (thumbnailT != null) {
				try {
					File file = new File(activity.getFilesDir(), thumbnailT);
			    	imageLoader.displayImage("file://" + file.getPath(), imageView, options);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Items without a thumbnail show the launcher icon rather than ic_empty.
				imageView.setImageResource(R.drawable.ic_launcher);
			}
	        
		    return convertView;
		}
	}
}
