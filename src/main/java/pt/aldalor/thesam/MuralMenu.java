/*
 * Offers the wall menu: two buttons open the personal and shared social feeds, and a profile
 * button toggles between logging out and opening the login screen. The profile picture it updates
 * lives in the activity's layout, not in this fragment's view, so loginFuntion reaches it through
 * the MainActivity. Login state is the REGISTADO preference. Logging out clears the stored user
 * keys, stops TraceService when inService is set, and redraws the picture from the now-empty
 * USER_PROFILE_IMG value.
 */
package pt.aldalor.thesam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import pt.aldalor.thesam.login.Login;
import pt.aldalor.thesam.map.TraceService;
import pt.aldalor.thesam.social_feed.PersonalFeed;
import pt.aldalor.thesam.social_feed.SocialFeed;
import pt.aldalor.thesam.zcustoms.Utils;

public class MuralMenu extends Fragment {

    private SharedPreferences preferences;
    private MainActivity activity;
    private ImageLoader imageLoader;
    private DisplayImageOptions optionsRounded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.mural_menu, container, false);

        String theme = "MURAL THE SAM";

        Utils.navigationBar(v, theme, getActivity());
        preferences = App.getInstance().getPreferences();
        activity = (MainActivity) getActivity();
        imageLoader = ImageLoader.getInstance();
        // init runs on every view creation; loginFuntion checks isInited again before it displays
        // anything.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

        final Button publicacoes = (Button) v.findViewById(R.id.publicacoes);
        final Button mural = (Button) v.findViewById(R.id.mural);
        final Button perfil = (Button) v.findViewById(R.id.perfil);

        // Rounds image corners with radius 50 and shows the login drawable while loading, for
        // empty URIs and on failure; RGB_565 uses two bytes per pixel and drops alpha.
        optionsRounded = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .showStubImage(R.drawable.loginbt)
                .showImageForEmptyUri(R.drawable.loginbt)
                .showImageOnFail(R.drawable.loginbt)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        publicacoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is fetched again at click time rather than relying on the value
                // saved in onCreateView.
                activity = (MainActivity) getActivity();
                activity.performTransaction(new PersonalFeed());
            }
        });

        mural.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity = (MainActivity) getActivity();
                activity.performTransaction(new SocialFeed());
            }
        });

        perfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginFuntion();
            }
        });

        return v;
    }

    /**
     * Must run after onCreateView, which sets preferences, activity, imageLoader and
     * optionsRounded.
     */
    public void loginFuntion() {
        if (preferences.getBoolean("REGISTADO", false)) {

            // Also ends the Facebook SDK session, guarded against a null manager.
            if (LoginManager.getInstance() != null)
                LoginManager.getInstance().logOut();

            final SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("REGISTADO", false);
            editor.remove("MYUSERNAME");
            editor.remove("MYPASSWORD");
            editor.remove("MYUSERID");
            editor.remove("MYUSEREMAIL");
            editor.remove("TRACEVISIBLE");

            editor.remove("USER_PROFILE_IMG");
            final ImageView image = (ImageView) activity.findViewById(R.id.user_image);
            image.setColorFilter(Color.argb(255, 65, 65, 65));

            // The trace service is stopped only when the inService flag is set, and the flag is
            // cleared in the same edit.
            if (preferences.getBoolean("inService", false)) {
                Intent traceService = new Intent(activity, TraceService.class);
                activity.stopService(traceService);
                editor.putBoolean("inService", false);
            }

            // apply updates the in-memory values at once, so the read of USER_PROFILE_IMG below
            // already returns "" and the loader shows the login placeholder for the empty URI.
            editor.apply();


            if (!imageLoader.isInited())
                imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

            imageLoader.displayImage(preferences.getString("USER_PROFILE_IMG", ""), ((ImageView) activity.findViewById(R.id.user_image)), optionsRounded);
            final ImageView img = (ImageView) activity.findViewById(R.id.user_image);
            // This lighter tint replaces the dark filter set earlier on the same view.
            img.setColorFilter(Color.argb(50, 255, 255, 255));

        } else {

            if (!imageLoader.isInited())
                imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

            // Shows a fixed drawable-scheme resource in the header before the login screen opens.
            imageLoader.displayImage("drawable://2131231036", (ImageView) activity.findViewById(R.id.user_image), optionsRounded);

            activity.performTransaction(new Login());

            //--> iniciar o editor
            final SharedPreferences.Editor editor = preferences.edit();
            // Stores an empty picture URI, so later displays fall back to the placeholder.
            editor.putString("USER_PROFILE_IMG", "");
            editor.apply();
        }
    }
}
