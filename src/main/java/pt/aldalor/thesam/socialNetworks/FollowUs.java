/*
 * Builds a screen of social network buttons, each of which first checks connectivity with
 * Utils.isOnline and otherwise shows a no-internet dialog. onCreateView stores the activity,
 * layout and shared preferences that initButtons and every click handler read later. The YouTube
 * button starts a FetchVideos task, handing it this fragment as the IYoutube callback, and
 * postExecuteMethod then packs the fetched videos into arguments for a Youtube fragment. Twitter
 * and Instagram open activities, Facebook swaps in a fragment through MainActivity, and LinkedIn
 * opens a URL taken from preferences.
 */
package pt.aldalor.thesam.socialNetworks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.socialNetworks.facebook.Facebook;
import pt.aldalor.thesam.socialNetworks.instagram.InstagramWebView;
import pt.aldalor.thesam.socialNetworks.twitter.TwitterPage;
import pt.aldalor.thesam.socialNetworks.youtube.FetchVideos;
import pt.aldalor.thesam.socialNetworks.youtube.IYoutube;
import pt.aldalor.thesam.socialNetworks.youtube.VideoItem;
import pt.aldalor.thesam.socialNetworks.youtube.Youtube;
import pt.aldalor.thesam.zcustoms.Utils;

/******************************************************************************
 ** Shows the available social networks
 ******************************************************************************/
public class FollowUs extends Fragment implements IYoutube {

    /**
     * Assigned in onCreateView and read by the click handlers and postExecuteMethod, so they stay
     * null until a view has been created.
     */
    private SharedPreferences preferences;
    private Activity activity;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent container the method returns before any field is assigned, so initButtons
        // never runs and no listeners are attached.
        if (container == null)
            return null;

        activity = getActivity();
        rootView = inflater.inflate(R.layout.siganos, container, false);
        preferences = App.getInstance().getPreferences();
        // Must follow the three assignments above, because initButtons looks buttons up in
        // rootView and reads preferences.
        initButtons();
        Utils.navigationBar(rootView, getString(R.string.menu_siganos), activity);

        return rootView;
    }

    /**
     * Only valid once rootView is inflated in onCreateView.
     */
    private Button getButton(int id) {
        return (Button) rootView.findViewById(id);
    }

    /**
     * Initializes all buttons (onClick) according to available social network platforms
     */
    private void initButtons() {

        // The YouTube button is hidden only when both keys are missing or empty; a value in either
        // one shows it.
        if (preferences.getString("YOUTUBE_PLAYLIST", "").equalsIgnoreCase("") &&
                preferences.getString("YOUTUBE_CHANNEL", "").equalsIgnoreCase("")) {

            getButton(R.id.bt_siganos_youtube).setVisibility(View.GONE);

        } else {
            getButton(R.id.bt_siganos_youtube).setVisibility(View.VISIBLE);
            getButton(R.id.bt_siganos_youtube).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The task receives the YOUTUBE_CHANNEL value, which is empty when only a
                    // playlist is configured.
                    if (Utils.isOnline(activity))
                        new FetchVideos(FollowUs.this, activity,
                                preferences.getString("YOUTUBE_CHANNEL", ""), true).execute();
                    else
                        showInternetDialog();
                }
            });
        }

        getButton(R.id.bt_siganos_twitter).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The host activity must be a MainActivity, or the cast in this and the other
                // handlers throws ClassCastException.
                if (Utils.isOnline(activity))
                    ((MainActivity) activity).startNewIntent(TwitterPage.class);
                else
                    showInternetDialog();
            }
        });

        getButton(R.id.bt_siganos_instagram).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isOnline(activity))
                    ((MainActivity) activity).startNewIntent(InstagramWebView.class);
                else
                    showInternetDialog();
            }
        });

        getButton(R.id.bt_siganos_facebook).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isOnline(activity)) {
                    // The Facebook fragment gets its title through the INFO_THEME argument.
                    Bundle bundle = new Bundle();
                    bundle.putString("INFO_THEME", getString(R.string.menu_facebook));
                    Fragment face = new Facebook();
                    face.setArguments(bundle);
                    ((MainActivity) activity).performTransaction(face);

                } else
                    showInternetDialog();
            }
        });

        getButton(R.id.bt_siganos_linkedin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isOnline(activity)) {
                    String url = preferences.getString("LINKEDIN", "");

                    // With no LINKEDIN value stored, a click while online does nothing and shows
                    // no dialog.
                    if (!url.equalsIgnoreCase("")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }
                } else
                    showInternetDialog();
            }
        });
    }

    private void showInternetDialog() {
        Utils.getDialog(getActivity(), getString(R.string.no_internet_menu), null);
    }

    /**
     * Opens Youtube
     */
    @Override
    public void postExecuteMethod(ArrayList<VideoItem> videos, String nextPageToken, boolean isChannel) {
        // INFO_THEME uses the literal "YOUTUBE" here, not a string resource as the Facebook case
        // does.
        Bundle bundle = new Bundle();
        bundle.putSerializable("VIDEOS", videos);
        bundle.putString("INFO_THEME", "YOUTUBE");
        bundle.putBoolean("IS_CHANNEL", isChannel);
        // The token key is added only when a token exists, so the Youtube fragment finds
        // NEXT_PAGE_TOKEN absent when there is no further page.
        if (!(nextPageToken == null))
            bundle.putString("NEXT_PAGE_TOKEN", nextPageToken);
        Fragment f = new Youtube();
        f.setArguments(bundle);
        ((MainActivity) activity).performTransaction(f);
    }
}
