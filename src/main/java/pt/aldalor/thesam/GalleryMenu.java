/*
 * Offers a gallery menu with two buttons: one opens the ImageGrid photo grid tagged with the
 * GALERIA theme, and the other opens the 360-image list. Both navigate through
 * MainActivity.performTransaction, so the host activity must be a MainActivity.
 */
package pt.aldalor.thesam;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import pt.aldalor.thesam.images360.DetailedList360;
import pt.aldalor.thesam.photos.gallery.ImageGrid;
import pt.aldalor.thesam.zcustoms.Utils;

public class  GalleryMenu extends Fragment {

    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.gallery_menu, container, false);

        String theme = "GALERIA";

        Utils.navigationBar(v, theme, getActivity());

        activity = getActivity();

        final Button fotografias = (Button) v.findViewById(R.id.fotografias);
        final Button fotografias360 = (Button) v.findViewById(R.id.fotografias360);


        fotografias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // ImageGrid receives its theme through INFO_THEME; HashtagMenu opens the same grid
                // with WALLPAPER instead.
                bundle.putString("INFO_THEME","GALERIA");
                Fragment frag = new ImageGrid();
                frag.setArguments(bundle);
                ((MainActivity)activity).performTransaction(frag);
            }
        });

        fotografias360.setOnClickListener(new View.OnClickListener() {
            // The 360 list is opened without any arguments Bundle, unlike the photo grid.
            @Override
            public void onClick(View v) {
                ((MainActivity)activity).performTransaction(new DetailedList360());
            }
        });

        return v;
    }
}
