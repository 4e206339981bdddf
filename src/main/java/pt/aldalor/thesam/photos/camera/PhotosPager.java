/*
 * Pages through the photo paths handed over by the gallery, one full page per photo, starting at
 * the given position. onCreateView reads the list, readies the shared image loader and its
 * options, then sets an adapter that builds a FIT_CENTER ImageView for a page when the pager asks
 * for it and removes it when the pager drops that page.
 */
package pt.aldalor.thesam.photos.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import pt.aldalor.thesam.R;

/**
 * The photos taken, one per page: args "PHOTOS" (the paths, as PhotosGallery lists them) and
 * "POSITION" (the page shown first).
 */
public class PhotosPager extends Fragment {

    private List<String> photos;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photos_pager, container, false);

        // The adapter reads this field, so it must be set before setAdapter below.
        photos = getArguments().getStringArrayList("PHOTOS");

        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        }
        // Same options as the gallery: two-byte RGB_565 pixels and ic_empty for a file that fails
        // to load.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_empty)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(new PhotosAdapter());
        // Set after the adapter so the index has pages to land on; without POSITION the first
        // photo opens.
        pager.setCurrentItem(getArguments().getInt("POSITION", 0));
        return v;
    }

    private class PhotosAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity is enough
            // to match a page to its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageLoader.displayImage("file://" + photos.get(position), imageView, options);
            // The pager only keeps the returned key, so the view has to be added to the container
            // here.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the ImageView made in instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
