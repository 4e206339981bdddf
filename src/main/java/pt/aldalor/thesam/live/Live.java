/*
 * Plays a theme's live video stream, refreshes its data from the back office every ten minutes,
 * and in portrait lets the user switch between two stacked fragments. onCreate requests an update
 * and schedules a Timer that repeats it. Each response calls startFragment, which reads the first
 * stored "Live" item and either streams its URL or shows its saved thumbnail. onDestroy cancels
 * the timer so no update runs after the activity is gone.
 */
package pt.aldalor.thesam.live;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.android.volley.Response;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class Live extends FragmentActivity {


    private VideoView videoView;
    private BackOffice BO;
    private String theme;
    private Timer timer;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragments);

        // The launching intent must carry an INFO_THEME extra.
        theme = getIntent().getExtras().getString("INFO_THEME");
        videoView = (VideoView) findViewById(R.id.videoSurface);
        ImageView backBt = (ImageView) findViewById(R.id.back_bt);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Utils.navigationBar(this, theme.toUpperCase());

        BO = App.getInstance().getBO();
        // The timer below also fires with zero delay, so two update requests start at launch.
        update();

        timer = new Timer();

        // The period is 10 × 60 × 1000 = 600000 ms, which is ten minutes. The task runs on the
        // Timer's own background thread, not the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                update();
            }
        }, 0, 10 * 60 * 1000);

        int screenOrientation = getResources().getConfiguration().orientation;
        // The fragments are added and the two buttons are wired only in portrait orientation.
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {

            final TwitterFragment twitterFrag = new TwitterFragment();
            final MapsFragment mapFrag = new MapsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Both fragments share one container and the map starts hidden, so switching is a
            // hide/show pair and neither fragment is recreated.
            transaction.add(R.id.fragment_container, twitterFrag).add(R.id.fragment_container, mapFrag).hide(mapFrag).commit();
            final Button bttwiter = (Button) findViewById(R.id.button1);
            // The active tab's button is not clickable; each handler swaps clickability and
            // background between the two buttons.
            bttwiter.setClickable(false);
            final Button btmapa = (Button) findViewById(R.id.button2);


            bttwiter.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.hide(mapFrag);
                    transaction.show(twitterFrag);
                    transaction.commit();
                    bttwiter.setClickable(false);
                    btmapa.setClickable(true);
                    bttwiter.setBackgroundResource(R.drawable.bt_submeter_act);
                    btmapa.setBackgroundResource(R.drawable.bt_submeter);
                }
            });

            btmapa.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.hide(twitterFrag);
                    transaction.show(mapFrag);
                    transaction.commit();
                    btmapa.setClickable(false);
                    bttwiter.setClickable(true);
                    bttwiter.setBackgroundResource(R.drawable.bt_submeter);
                    btmapa.setBackgroundResource(R.drawable.bt_submeter_act);
                }
            });
        }
    }

    /**
     * startFragment runs for every response, including the "error" string, so the player always
     * reloads from what is stored locally.
     */
    private void update() {
        BO.getUpdatesAndDeletesInfo("true", theme, 0, 20, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if(response != null && response.equals("error")) {
                    Timber.w("ERROR Live");
                }

                startFragment();
            }
        });

    }

    /**
     * Clears the task, starts MainActivity fresh with a fade, and finishes this activity.
     */
    public void goToMenu(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }


    /**
     * The loading bar shows before the lookup and is hidden only when the video is prepared, when
     * playback fails, or when the thumbnail file exists.
     */
    private void startFragment() {

        final ProgressBar progress = (ProgressBar) findViewById(R.id.videoLoadingBar);


        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);

        ItemInfo itemLive = null;

        BDHelper db = BDHelper.getHelper();

        // Emptiness is checked under the menu_live string, while the item is read under the
        // literal "Live"; only the first item is used.
        if (!db.getInfo(getString(R.string.menu_live)).isEmpty()) {
            itemLive = db.getInfo("Live").get(0);
        }

        if (itemLive != null) {
            String httplive_url = itemLive.getUrl();

            // estado do live
            final String onOff = itemLive.getTitle();

            // The item's title holds the stream state: "on" in any letter case streams the URL,
            // and any other value shows the thumbnail.
            if(onOff.equalsIgnoreCase("on")){

                videoView.setVideoURI(Uri.parse(httplive_url));

                videoView.requestFocus();

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Close the progress bar and play the video
                    public void onPrepared(MediaPlayer mp) {
                        progress.setVisibility(View.GONE);
                        videoView.start();
                    }
                });

                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Timber.e("Error playing video");
                        progress.setVisibility(View.GONE);
                        videoView.setBackgroundResource(R.drawable.novideo);

                        // Returning true marks the error as handled, so the completion listener is
                        // not called afterwards.
                        return true;
                    }
                });

                Timber.w("ENTROU NO ON");

            } else {
                Timber.w("ENTROU NO OFF");

                // The thumbnail path is relative to the app's private files directory; if the file
                // is missing, the loading bar stays visible.
                File file = new File(getFilesDir(), itemLive.getThumbnail());

                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    videoView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                    videoView.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                }

            }

        }
    }

}
