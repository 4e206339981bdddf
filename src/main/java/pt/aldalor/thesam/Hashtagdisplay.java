/*
 * Displays the hashtag text stored in preferences under "Hashtags", below a fixed "THE SAM
 * HASHTAGS" navigation bar.
 */
package pt.aldalor.thesam;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pt.aldalor.thesam.zcustoms.Utils;

public class Hashtagdisplay extends Fragment {

    private Activity activity;
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.hashtag_display, container, false);

        String theme = "THE SAM HASHTAGS";

        Utils.navigationBar(v, theme, getActivity());
        activity = getActivity();

        TextView hashtagTextView = (TextView) v.findViewById(R.id.texthastag);

        preferences = App.getInstance().getPreferences();

        // When no value is stored under "Hashtags", the Portuguese placeholder text is shown
        // instead.
        String hashtag = preferences.getString("Hashtags","dados não disponíveis");
        hashtagTextView.setText(hashtag);

        return v;
    }
}
