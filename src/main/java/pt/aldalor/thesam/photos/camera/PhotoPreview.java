/*
 * Displays one photo file at full size: onCreateView reads the file path from the fragment
 * arguments and decodes that file straight into the photo ImageView on the main thread.
 */
package pt.aldalor.thesam.photos.camera;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import pt.aldalor.thesam.R;

/**
 * Shows a finished photo (arg "PICTURE PATH").
 */
public class PhotoPreview extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_preview, container, false);

        // A missing or undecodable file makes decodeFile return null, which leaves the ImageView
        // empty.
        String path = getArguments().getString("PICTURE PATH");
        ((ImageView) v.findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeFile(path));
        return v;
    }
}
