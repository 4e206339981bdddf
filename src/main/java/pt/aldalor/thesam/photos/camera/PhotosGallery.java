/*
 * Lists the non-empty .jpg files of the photos folder as a grid of thumbnails, newest first, and
 * opens a pager at the tapped photo. onCreateView readies the shared image loader, the display
 * options and the grid, but the list itself is read in onResume, which rebuilds the path list and
 * sets a fresh adapter each time. The adapter and the click listener both read the photos field
 * when called, so the pager receives the same list, in the same order, that the grid is showing.
 */
package pt.aldalor.thesam.photos.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.photos.camera.utils.Utils;

/**
 * Grid of the photos taken with TakeAPhoto (the files of Utils.getOutputMediaFile), newest first.
 * Tapping one opens PhotosPager at that photo.
 */
public class PhotosGallery extends Fragment {

    private Activity activity;
    private GridView gridView;
    /**
     * Replaced by each onResume, so the adapter and the tap handler read the latest scan of the
     * folder.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photos_gallery, container, false);
        activity = getActivity();

        pt.aldalor.thesam.zcustoms.Utils.navigationBar(v, getString(R.string.galeria), activity);

        // ImageLoader is a process-wide singleton that needs init before displayImage; the check
        // lets whichever of this fragment or PhotosPager runs first do it.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        }
        // RGB_565 uses two bytes per pixel instead of four, halving thumbnail memory; a file that
        // fails to load shows ic_empty instead.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_empty)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        gridView = (GridView) v.findViewById(R.id.gridview);
        // With no photos the grid is hidden and the no-content view is shown in its place.
        gridView.setEmptyView(v.findViewById(R.id.no_content_available));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The pager gets the whole path list plus the tapped index, so swiping there walks
                // the same order the grid shows.
                bundle.putStringArrayList("PHOTOS", photos);
                bundle.putInt("POSITION", position);

                PhotosPager pager = new PhotosPager();
                pager.setArguments(bundle);
                ((MainActivity) activity).performTransaction(pager);
            }
        });
        return v;
    }

    /**
     * Reads the folder again; MainActivity also calls this when the pager above is popped.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Rereading on every resume, not once in onCreateView, picks up photos taken while another
        // screen was on top.
        if (gridView != null) {
            photos = getPhotos();
            gridView.setAdapter(new PhotosAdapter());
        }
    }

    /**
     * Paths of the photos taken, newest first (the names start with the time taken).
     */
    private ArrayList<String> getPhotos() {
        ArrayList<String> paths = new ArrayList<>();
        File dir = Utils.getPhotosDir(activity);
        // listFiles gives null when the folder is not a readable directory; that, like a null
        // folder, ends in an empty list and the empty view.
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            // Utils names files IMG_ followed by a yyyyMMdd_HHmmss_SSS time stamp, so reversed
            // path order puts a later stamp before an earlier one.
            Arrays.sort(files, Collections.reverseOrder());
            for (File f : files) {
                // Only .jpg files that hold data are listed; other files and zero-length ones are
                // left out.
                if (f.getName().endsWith(".jpg") && f.length() > 0) {
                    paths.add(f.getPath());
                }
            }
        }
        return paths;
    }

    private class PhotosAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, as paths carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a new row is inflated; a recycled one is filled again for its new position.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.photo_gallery_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.itemgallery);
            imageLoader.displayImage("file://" + photos.get(position), imageView, options);
            return convertView;
        }
    }
}
