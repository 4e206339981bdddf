/*
 * Lists the subcategories of one theme as tappable text rows built from the local database, and
 * opens an ImageGrid for the row that is tapped. onCreateView starts a backend refresh when online
 * and then fills mainContent from the stored subcategories. When the refresh answers with null,
 * the rows are rebuilt from the database. The progress dialog opened by update() is closed by the
 * response listener or, if the view goes away first, by onDestroyView.
 */
package pt.aldalor.thesam.photos.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;

import java.sql.SQLException;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemSubcategory;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

public class PreGallery extends Fragment {

	private BackOffice BO;
	
	/**
	 * Kept so that setContent can inflate the no-content layout later, from the response listener.
	 */
	private LayoutInflater inflater;
	
	/**
	 * Receives one TextView per subcategory, or the single no-content view.
	 */
	private LinearLayout mainContent;
	
	private String theme;
	
	private ProgressDialog progress;
	
	private Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.pre_gallery, container, false);
		
		activity = getActivity();
		
		this.inflater = inflater;
		
		mainContent = (LinearLayout) v.findViewById(R.id.main_content);

		theme = getArguments().getString("INFO_THEME");
		
		Utils.navigationBar(v, theme, activity);
		
		BO = App.getInstance().getBO();
		
		BDHelper db = BDHelper.getHelper();
		
		progress = new ProgressDialog(container.getContext());
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		
		if (Utils.isOnline(activity)) {
	    	update();
	    }
	    else {
	    	// Fechar a progressDialog caso a conexão seja alterada
	    	if (progress != null && progress.isShowing()) {
	    		progress.dismiss();
	    	}
	    }
		
		try {
			List<ItemSubcategory> items = db.getSubcatsByTheme(theme);
			// An SQL failure leaves mainContent empty, without even the no-content view.
			setContent(items, container);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
        return v;
	}
	
	private void setContent(List<ItemSubcategory> items, ViewGroup container) {
        // Rows at odd positions are bold, which alternates the style. With three items, index 1 is
        // bold and indices 0 and 2 are plain.
        if (items.size() > 0) {
        	for (int i=0; i<items.size(); i++) {
        		mainContent.addView(getNewSubcategory(items.get(i), i%2 != 0));
        	}
        } else {
    		// Used only when the theme has no subcategories.
    		View v = inflater.inflate(R.layout.layout_no_content_available, container, false);
    		mainContent.addView(v);
        }
	}
	
	private TextView getNewSubcategory(final ItemSubcategory item, boolean setBold) {
		TextView textView = new TextView(activity);
		// Each row spans the full width and is 60dp tall, converted to pixels for this device.
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(activity, 60)));
		textView.setGravity(Gravity.CENTER);
		textView.setText(item.getName());
		textView.setAllCaps(true);
		textView.setTextColor(getResources().getColor(android.R.color.white));
		textView.setTextSize(20);
		if (setBold) {
			Utils.setBoldText(textView);
		}
		
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
	        	bundle.putString("INFO_THEME", theme); 
				// ImageGrid reads SUBCATEGORY, the name, to filter its items by theme and
				// subcategory.
				bundle.putString("SUBCATEGORY_ID", item.getId());
				bundle.putString("SUBCATEGORY", item.getName());
				
				Fragment frag = new ImageGrid();
				frag.setArguments(bundle);
				
				((MainActivity) activity).performTransaction(frag);
				Log.e("Gallery", "Click em " + item);
			}
		});
        
		return textView;
	}
	
	private void update() {
		if (progress != null) {
			progress.show();
			progress.setContentView(R.layout.wait);
		}
		BO.getUpdatesAndDeletesSubcategory(null, theme, 0, 20, new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				if (progress != null)
					progress.dismiss();
				
				if (response == null) {
					if (isAdded()) {
						// Existing rows are cleared first so that the reload does not append a
						// second copy of the list.
						mainContent.removeAllViews();
						BDHelper db = BDHelper.getHelper();
						try {
							List<ItemSubcategory> items = db.getSubcatsByTheme(theme);
							// A null container is enough here because the inflated view is added
							// by hand rather than attached on inflation.
							setContent(items, null);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				else if (isAdded()) {
					// Like the views above, the error dialog needs the fragment still added.
					showErrorDialog();
				}
			}
		});
	}
	
	private void showErrorDialog() {
		Utils.showDialog(activity, getString(R.string.error_message), Utils.DO_NOTHING);
	}
	
	@Override
	public void onDestroyView() {
		// Dismissing here keeps a dialog that is still showing from outliving the fragment's view.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		super.onDestroyView();
	}
}
