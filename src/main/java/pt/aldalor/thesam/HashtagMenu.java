/*
 * Shows the hashtags menu: one button opens Hashtagdisplay, which prints stored hashtags, and the
 * other opens ImageGrid with the WALLPAPER theme. The same grid fragment therefore serves both
 * wallpapers and the gallery's photos. Navigation goes through MainActivity.performTransaction,
 * which requires the host to be a MainActivity.
 */
package pt.aldalor.thesam;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import pt.aldalor.thesam.photos.gallery.ImageGrid;
import pt.aldalor.thesam.zcustoms.Utils;

public class  HashtagMenu extends Fragment{

    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.hashtag_menu, container, false);

        // Fixed navigation-bar title rather than one taken from arguments.
        String theme = "HASHTAGS";

        Utils.navigationBar(v, theme, getActivity());
        activity = getActivity();

        final Button hashtag = (Button) v.findViewById(R.id.hashtag);
        final Button wallpapers = (Button) v.findViewById(R.id.wallpapers);
        hashtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)activity).performTransaction(new Hashtagdisplay());
            }
        });

        wallpapers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // WALLPAPER is the theme key ImageGrid receives here, in place of the gallery's
                // GALERIA.
                bundle.putString("INFO_THEME","WALLPAPER");
                Fragment frag = new ImageGrid();
                frag.setArguments(bundle);
                ((MainActivity)activity).performTransaction(frag);
            }
        });

        return v;
    }
}
