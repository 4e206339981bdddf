/*
 * Hosts the app's main screen: it sets up fonts, Facebook, the image loader and a rotating
 * background, syncs event data through BackOffice when online, and then places a MenuXadrez
 * fragment in layout_main. Other screens are stacked on top by performTransaction, which also
 * starts the rotating banner timer; back presses and goToMenu pop them and stop the banners once
 * the stack is empty. Shared preferences hold the state these parts share: the banner index
 * "ID_LISTA" and its repeat counter "WEIGHT_CONTROL", the "beaconAlert" flag, and
 * "FIRSTTIMEACCESS", which gates the first-run FetchInfosTask and its loading dialog. Beacon
 * monitoring starts through App or, on M and later, once the location permission result reaches
 * onRequestPermissionsResult.
 */
package pt.aldalor.thesam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.android.volley.Response;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemCalendar;
import pt.aldalor.thesam.bd.ItemPublicity;
import pt.aldalor.thesam.beacons.BeaconsMonitoringService;
import pt.aldalor.thesam.login.Login;
import pt.aldalor.thesam.menus.MenuXadrez;
import pt.aldalor.thesam.notifications.activities.ContentNotification;
import pt.aldalor.thesam.photos.camera.PhotoAddSticker;
import pt.aldalor.thesam.photos.camera.PhotoPreview;
import pt.aldalor.thesam.photos.camera.PhotosGallery;
import pt.aldalor.thesam.photos.camera.PhotosPager;
import pt.aldalor.thesam.photos.camera.TakeAPhoto;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.social_feed.EditPost;
import pt.aldalor.thesam.social_feed.NewPost;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that owns the layout_main container; fragments call back into it to push screens,
 * launch activities and return to the menu.
 */
public class MainActivity extends AppCompatActivity{


    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Window in milliseconds for the double-press exit: with an empty back stack, a second back
     * press within 2000 ms of the first one finishes the activity.
     */
    private static final int TIME_INTERVAL = 2000;
    private ImageView backBt;
    private Fragment menuFrag;
    private SharedPreferences preferences;
    private ImageLoader imageLoader;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press can never exit, because 0 + 2000 is far below the current time.
     */
    private long mBackPressed;
    /**
     * Wait dialog shown by performTransaction; it is dismissed there, in its own cancel listener
     * and in onPause.
     */
    private ProgressDialog progress;
    /**
     * Timer that rotates the banners; null means no rotation is running. showBanners checks this
     * so only one timer exists, and stopBanners, onPause and onDestroy cancel it and set it back
     * to null.
     */
    private Timer timerProgressBarPub;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy swaps fonts in inflated views through the wrapped context, so the wrapping
        // has to happen here, before setContentView inflates anything.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before the App Links target is read from the launching intent;
        // the target URL is only logged.
        FacebookSdk.sdkInitialize(getApplicationContext());
        Uri targetUrl =
                AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
        }

        setContentView(R.layout.activity_main);

        // ImageLoader is a process-wide singleton. onDestroy destroys it, so onResume and the
        // banner task initialize it again when isInited() is false.
        imageLoader=ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        backBt = (ImageView) findViewById(R.id.back_bt);
        backBt.setVisibility(View.GONE);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The visibility test lets the back arrow act only while it is shown.
                if (backBt.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
            }
        });

        preferences = App.getInstance().getPreferences();
        BackOffice BO = App.getInstance().getBO();
        // Runs after preferences is assigned, because connectionToService reads FIRSTTIMEACCESS
        // from it.
        connectionToService();

        // Shows the stored background and saves the next number, so each launch moves one step
        // through sp_1 to sp_8. Example: with no "fundo" stored, the default 3 shows sp_3 and
        // stores 4.
        changebackground(preferences.getInt("fundo", 3));

        // The sync only runs online; the offline message comes from connectionToService above.
        if (Utils.isOnline(this)) {

            // The app-update check runs only after the event-parameter response arrives.
            BO.getParamByEvent(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    Utils.verifyIfUpdateIsAvailable(MainActivity.this);
                }
            });

            // These calls pass null listeners, so nothing here reacts when they complete.
            BO.getUpdatesAndDeletesPointsByEvent(0, 20,null);
            updatesAndDeletesBeacons(BO);
            // The screen width is stored as a float under "WIDTH" and cast down to an int; it
            // defaults to 2000 when absent.
            BO.getUpdatesAndDeletesPublicityByPage((int) preferences.getFloat("WIDTH", 2000f), 0, 20,null);
            BO.getUpdatesAndDeletesInfo("true", getString(R.string.menu_avaliacao), 0, 20,null);
        }


        menuFrag = new MenuXadrez();
        // Extras reach the menu only when FROM_TRACE_SERVICE is true; any other launch gives the
        // menu no arguments.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("FROM_TRACE_SERVICE", false)) {
                menuFrag.setArguments(getIntent().getExtras());
            }
        }

        // replace without addToBackStack makes the menu the base screen, so back at this level
        // falls through to the double-press exit in onBackPressed.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.layout_main, menuFrag);
        fragmentTransaction.commit();
    }

    /**
     * Requests beacon updates. Once the response arrives, it reads the locally stored beacons and
     * decides whether to start monitoring, ask for permission or prompt for Bluetooth.
     */
    private void updatesAndDeletesBeacons(BackOffice BO){
        BO.getUpdatesAndDeletesBeacons(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                boolean hasBeacons = !BDHelper.getHelper().getBeacons().isEmpty();
                if (hasBeacons) {

                    // The Bluetooth prompt appears only when beacons are stored, the monitoring
                    // service did not start, Bluetooth is off and the prompt has never been shown.
                    // On M and later, location permission is asked for instead, and its result
                    // shows the same prompt or starts the service.
                    if (!App.getInstance().startBeaconsService()) {
                        // askForLocationPermission requests only when the permission is missing.
                        // If it is already granted and the service still did not start, this
                        // branch shows nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            askForLocationPermission();
                        } else if (!App.getInstance().isBluetoothEnabled() && !preferences.getBoolean("beaconAlert", false)) {
                            Utils.getDialog(MainActivity.this, getString(R.string.turn_bluetooth), null);
                            // The flag is persisted, so the Bluetooth prompt appears at most once
                            // across launches, here or in onRequestPermissionsResult.
                            preferences.edit().putBoolean("beaconAlert", true).apply();
                        }


                    }
                }
            }
        });
    }

    /**
     * Cancels the banner timer, clears and destroys the image loader, and removes the stored
     * MYTOKEN and MYTOKENDATE entries.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.w("onDestroy");
        if(timerProgressBarPub != null){
            timerProgressBarPub.cancel();
            timerProgressBarPub=null;
        }
        if(imageLoader != null && imageLoader.isInited()){
            Timber.w("Vou destruir o imageloader");
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
            // System.gc() only asks the VM to collect; it does not force a collection.
            System.gc();
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("MYTOKEN");
        editor.remove("MYTOKENDATE");
        editor.apply();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Log.e("NEWINTENT", "NOVO INTENT");
        // Each new intent builds a fresh menu. Its arguments are set only for trace-service
        // intents, as in onCreate.
        menuFrag = new MenuXadrez();
        if (intent.getExtras() != null) {
            if (intent.getExtras().getBoolean("FROM_TRACE_SERVICE", false)) {
                menuFrag.setArguments(intent.getExtras());
            }
        }
        // A new intent carrying extras, other than the trace service's, shows a beacon dialog named
        // after "beacon_name". Its positive button opens ContentNotification with the intent's "Id".
        if (intent.getExtras() != null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent notifyIntent = new Intent(MainActivity.this, ContentNotification.class);
                            // "Id" is read from the captured intent when the button is clicked,
                            // not when the dialog is built.
                            notifyIntent.putExtra("Id", intent.getExtras().getString("Id"));
                            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(notifyIntent);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                    // Every button press ends here, so the positive case also closes the dialog
                    // after starting ContentNotification.
                    dialog.dismiss();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            String message = "'" + intent.getExtras().getString("beacon_name") + "'";
            builder.setMessage(message).setNegativeButton("Fechar", dialogClickListener)
                    .setPositiveButton("Ver informação", dialogClickListener).setCancelable(false);

            Dialog d = builder.create();
            // Trace-service intents leave arguments on the menu, which suppresses the dialog; the
            // menu is still replaced below.
            if (menuFrag.getArguments() == null) {
                d.show();
            }


            // Any intent with extras replaces the current fragment with the new menu. replace does
            // not pop the back stack. Intents without extras leave the screen untouched.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.layout_main, menuFrag);
            // commit throws IllegalStateException once the activity state has been saved. The
            // exception is swallowed here, and the current fragment stays in place.
            try {
                fragmentTransaction.commit();
            } catch (Exception e) {
            }
        }
        // setIntent is never called, so getIntent() keeps returning the intent that created the
        // activity.
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("VISIBILITY", "----------- ON RESUME --------------");
        // Marks the activity as in the foreground for App; onPause clears the mark.
        App.setActivityStatus(true);
        // A TakeAPhoto fragment also gets its onResume called explicitly here; onPause pairs this
        // with an explicit onStop.
        if (getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof TakeAPhoto) {
            getSupportFragmentManager().findFragmentById(R.id.layout_main).onResume();
        }
        // Re-initializes the shared image loader if an earlier onDestroy destroyed it.
        if(imageLoader !=null && !imageLoader.isInited()){
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    @Override
    protected void onPause() {
        Log.e("VISIBILITY", "----------- ON PAUSE --------------");
        App.setActivityStatus(false);
        super.onPause();
        // Closes the wait dialog so it does not stay open while the activity is away.
        if (progress != null) {
            progress.dismiss();
        }
        // Stops the banner rotation while paused. Setting the field to null lets a later
        // showBanners call create a new timer.
        if(timerProgressBarPub != null){
            timerProgressBarPub.cancel();
            timerProgressBarPub=null;
        }

        if (getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof TakeAPhoto) {
            getSupportFragmentManager().findFragmentById(R.id.layout_main).onStop();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.layout_main);
        // While a profile is being edited, the Login fragment handles back itself through goBack.
        if (currentFrag instanceof Login && preferences.getBoolean("EDITING_PROFILE", false)) {
            ((Login) currentFrag).goBack();
        } else if (currentFrag instanceof PhotoPreview || currentFrag instanceof PhotoAddSticker || currentFrag instanceof PhotosPager || currentFrag instanceof PhotosGallery || currentFrag instanceof NewPost || currentFrag instanceof EditPost) {
            // Photo and post screens are popped at once. If that uncovers PhotoAddSticker, it is
            // popped too, so back skips the sticker step. The fragment left on top then gets an
            // explicit onResume.
            getSupportFragmentManager().popBackStackImmediate();
            if (getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof PhotoAddSticker) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            getSupportFragmentManager().findFragmentById(R.id.layout_main).onResume();

        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // At the base level, exiting needs two presses. Example: a press at t=10000 shows the
            // toast and stores 10000. A press at 11500 exits because 12000 > 11500, while a press
            // at 12500 shows the toast again and stores 12500.
            if (fragmentManager.getBackStackEntryCount() == 0) {
                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                    super.onBackPressed();
                } else {
                    Toast.makeText(getBaseContext(), "Toque outra vez para sair", Toast.LENGTH_SHORT).show();
                    mBackPressed = System.currentTimeMillis();
                }
            } else {
                // Pops one stacked screen and refreshes the background through Utils. When the
                // stack becomes empty, the home header comes back (user image visible, back arrow
                // hidden) and the banners stop.
                super.onBackPressed();
                Utils.changebackground(this);
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    backBt.setVisibility(View.GONE);
                    findViewById(R.id.user_image).setVisibility(View.VISIBLE);
                    stopBanners();
                }
            }
        }
    }

    /**
     * Shows the wait dialog, swaps the user image for the back arrow, then on a new thread adds
     * frag above the current screen with a back-stack entry and starts the banners if their layout
     * is hidden.
     */
    public void performTransaction(final Fragment frag) {
        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.show();
        progress.setContentView(R.layout.wait);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progress.dismiss();
            }
        });
        findViewById(R.id.user_image).setVisibility(View.GONE);
        findViewById(R.id.back_bt).setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // add rather than replace keeps the previous fragment under the new one, so
                // popping the entry returns to it.
                fragmentTransaction.add(R.id.layout_main, frag);
                fragmentTransaction.addToBackStack(null);
                // Unlike commit, commitAllowingStateLoss does not throw after state is saved; the
                // transaction can be lost if the activity is later restored.
                fragmentTransaction.commitAllowingStateLoss();

                // commit only schedules the transaction, so the dialog can close before the new
                // fragment is drawn.
                progress.dismiss();
                if (findViewById(R.id.mainActivityBannerLayout).getVisibility() == View.GONE) {
                    // the slide-in animation is a view call: it runs on the main thread
                    runOnUiThread(() -> showBanners());
                }
                if (backBt.getVisibility() == View.GONE) {
                    backBt.setVisibility(View.VISIBLE);
                }
            }
        });
        t.start();
    }

    /**
     * Loads today's banners from the database. If the layout is hidden, it attaches the slide
     * animation that reveals it, then starts the rotation timer unless one is already running. An
     * empty list changes nothing.
     */
    private void showBanners() {
        final boolean isEmpty;
        final BDHelper db = BDHelper.getHelper();
        try {
            // Today's date (yyyy-MM-dd), the form the banner query compares with date(begin_date)/date(end_date).
            final List<ItemPublicity> lista = db.getListOfBanners("Banner", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            Log.e("PUB", "----- VOU MOSTRAR BANNERS ----");
            // Resets an index left past the end of a shorter list. Example: with ID_LISTA at 4 and
            // a list of size 3, the index goes back to 0.
            if (preferences.getInt("ID_LISTA", 0) >= lista.size()) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("ID_LISTA", 0);
                editor.apply();
            }

            // With no banners, no animation is attached and no timer starts, so the banner area
            // stays hidden.
            isEmpty = (lista.size() == 0);

            if (!isEmpty) {
                final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.mainActivityBannerLayout);
                // The layout becomes VISIBLE only in onAnimationEnd, after the slide_out_right
                // animation attached to it finishes.
                if (bannerLayout.getVisibility() != View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            bannerLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    bannerLayout.setAnimation(anim);
                }
            }

            final ImageButton banner = (ImageButton) findViewById(R.id.mainActivityBanner);
            // A running timer is reused; it keeps the list captured by the call that created it
            // until it is cancelled.
            if (timerProgressBarPub == null && !isEmpty) {
                timerProgressBarPub = new Timer();
                // The task first runs immediately (delay 0) and then every 5000 ms on the Timer's
                // own thread. The work is posted to the UI thread because it touches views.
                timerProgressBarPub.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The index comes from preferences, which the reset above and the
                                // wrap-around below keep within the list's bounds.
                                int indice = preferences.getInt("ID_LISTA", 0);
                                final ItemPublicity item = lista.get(indice);
                                // Image paths are relative to the app's files directory. A missing
                                // file leaves the index and counters unchanged, so the next tick
                                // tries the same banner again.
                                File file = new File(getApplicationContext().getFilesDir(), item.getImagelink());
                                if (file.exists()) {
                                    Timber.tag("PUB").w("------------- ");
                                    Timber.tag("PUB").w("PATH : " + file.getPath());
                                    Timber.tag("PUB").w("PRINTS DA BD: " + item.getNumberOfPrints());
                                    Timber.tag("PUB").w("CLICKS DA BD: " + item.getNumberOfClicks());
                                    Timber.tag("PUB").w("ORDER \tDA ADD: " + item.getOrder());
                                    Timber.tag("PUB").w("WEIGHT DA BD : " + item.getWeight());
                                    Timber.tag("PUB").w("WEIGHT DAS SP : " + preferences.getInt("WEIGHT_CONTROL", 0));
                                    Timber.tag("PUB").w("ID DO ADD : " + item.getWeight());
                                    Timber.tag("PUB").w("------------- ");
                                    if (!imageLoader.isInited()) {
                                        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
                                    }
                                    imageLoader.displayImage("file://" + file.getPath(), banner);
                                    // Each display adds one print to the item and saves it to the
                                    // database.
                                    int prints = item.getNumberOfPrints();
                                    prints++;
                                    item.setNumberOfPrints(prints);
                                    final BDHelper db = BDHelper.getHelper();
                                    db.createOrUpdateItemPublicity(item);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // WEIGHT_CONTROL counts how many ticks in a row the current
                                    // banner has been shown.
                                    editor.putInt("WEIGHT_CONTROL", preferences.getInt("WEIGHT_CONTROL", 0) + 1);
                                    editor.apply();
                                    // The weight, a numeric string, sets how many 5 s ticks a
                                    // banner stays up. Example with weight "3": ticks 1 and 2
                                    // bring the counter to 1 and 2 and the banner stays; tick 3
                                    // brings it to 3 >= 3, so the index advances and the counter
                                    // resets to 0. A weight of 1 or less advances on every tick.
                                    if (Integer.parseInt(item.getWeight()) <= 1 || preferences.getInt("WEIGHT_CONTROL", 0) >= Integer.parseInt(item.getWeight())) {
                                        Timber.tag("PUB").w("Vou passar ao proximo porque o item weight : " + item.getWeight()
                                                + "   menor ou igual a " + preferences.getInt("WEIGHT_CONTROL", 0));
                                        indice++;

                                        // Wraps to the first banner after the last one. Example: a
                                        // list of 3 at index 2 gives 3, which is not < 3, so the
                                        // index goes back to 0.
                                        if (indice < lista.size()) {

                                            editor = preferences.edit();
                                            editor.putInt("ID_LISTA", indice);
                                            editor.putInt("WEIGHT_CONTROL", 0);
                                            editor.apply();
                                        } else {
                                            editor = preferences.edit();
                                            editor.putInt("ID_LISTA", 0);
                                            editor.putInt("WEIGHT_CONTROL", 0);
                                            editor.apply();
                                        }
                                    }


                                    // A click target is set only online and when the URL is
                                    // neither empty nor the literal text "null". The listener is
                                    // replaced on each tick with the item just shown.
                                    if (Utils.isOnline(MainActivity.this)) {
                                        if (!item.getUrl().equals("") && !item.getUrl().equals("null")) {
                                            Timber.tag("PUB").w("POSSO CARREGAR NO BANNER");
                                            Timber.tag("PUB").w("URL PARA CARREGAR : " + item.getUrl());
                                            banner.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        // The click is counted and saved before the browser
                                                        // intent starts.
                                                        int clicks = item.getNumberOfClicks();
                                                        clicks++;
                                                        item.setNumberOfClicks(clicks);
                                                        final BDHelper db = BDHelper.getHelper();
                                                        db.createOrUpdateItemPublicity(item);
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);

                                                        // ACTION_VIEW hands the URL to whichever app handles
                                                        // it. If there is none, the
                                                        // ActivityNotFoundException is caught and printed
                                                        // below.
                                                        intent.setData(Uri.parse(item.getUrl()));
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }


                                    }

                                }


                            }
                        });

                    }
                }, 0, 5000);
            }
        } catch (SQLException e) {
            // A failed banner query is only logged; no banners are shown.
            e.printStackTrace();
        }
    }

    /**
     * Cancels the rotation timer and attaches a slide animation to the banner layout, which is
     * hidden as soon as the animation starts.
     */
    public void stopBanners() {
        Log.e("PUB", "----- VOU PARAR BANNERS ----");
        if (timerProgressBarPub != null) {
            timerProgressBarPub.cancel();
            timerProgressBarPub = null;
        }
        final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.mainActivityBannerLayout);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Setting GONE here is what performTransaction checks before calling showBanners
                // again.
                bannerLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bannerLayout.setAnimation(anim);

    }


    /**
     * On the first launch while online, runs FetchInfosTask. Offline, it shows the first-time or
     * the general error message. The calendar check runs in every case.
     */
    public void connectionToService() {

        // Defaults to true. FetchInfosTask sets it to false once its requests are sent.
        boolean firstTime = preferences.getBoolean("FIRSTTIMEACCESS", true);
        if (Utils.isOnline(this)) {

            if (firstTime) {
                new FetchInfosTask().execute();
            }
        } else {
            String message = getString(R.string.erro_message_info);
            if (firstTime) {
                message = getString(R.string.erro_message_first_time);
            }
            Utils.showDialog(this, message, Utils.DO_NOTHING);
        }
        checkAddedCalendarEvents();
    }

    /**
     * On a background thread, unlinks agenda items whose stored calendar event id no longer
     * matches exactly one event in the device calendar.
     */
    @SuppressLint("StaticFieldLeak")
    public void checkAddedCalendarEvents() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            @SuppressLint("NewApi")
            protected Void doInBackground(Void... voids) {
                final BDHelper db = BDHelper.getHelper();
                try {
                    List<ItemCalendar> listaAgenda = db.getAgenda(null);
                    for (int i = 0; i != listaAgenda.size(); i++) {
                        // An id of 0 means the item has no linked calendar event, so it is
                        // skipped.
                        if (listaAgenda.get(i).getCalendarEventId() != 0) {
                            // Builds the content URI of the single event with that id.
                            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, listaAgenda.get(i).getCalendarEventId());
                            Cursor cur = getContentResolver().query(uri, null, null, null, null);
                            // Forget the event id unless exactly one matching calendar event still exists
                            if (cur.getCount() == 0 || cur.getCount() > 1) {
                                listaAgenda.get(i).setCalendarEventId(0);
                                // Saving the cleared id means the item is skipped on later checks.
                                db.createOrUpdateItemAgenda(listaAgenda.get(i));
                            }
                            cur.close();
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }


    /**
     * Starts the given activity class with no extras.
     */
    public void startNewIntent(Class<?> classe) {
        Intent intent = new Intent(this, classe);
        startActivity(intent);
    }


    /**
     * Starts the given activity class with value passed as the "INFO_THEME" extra.
     */
    public void startNewIntent(Class<?> classe, String value) {
        Intent intent = new Intent(this, classe);
        intent.putExtra("INFO_THEME", value);
        startActivity(intent);
    }


    /**
     * Returns to a fresh menu from any stacked screen. With an empty back stack it does nothing,
     * and its View parameter is not used.
     */
    public void goToMenu(View v) {
        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            backBt.setVisibility(View.GONE);
            findViewById(R.id.user_image).setVisibility(View.VISIBLE);
            stopBanners();
            // popBackStack is asynchronous, so the count does not change inside this loop. With 3
            // entries, 3 pops are queued.
            for (int i = 0; i < fm.getBackStackEntryCount(); i++)
                fm.popBackStack();

            // The new menu replaces whatever layout_main shows once the queued pops run.
            menuFrag = new MenuXadrez();

            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.layout_main, menuFrag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Returns true only when Google Play Services is available. A recoverable problem shows the
     * resolution dialog; an unsupported device finishes the activity. Both cases return false.
     */
    public boolean checkPlayServices() {
        boolean playServices = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.tag("GCM").i("This device is not supported.");
                finish();
            }
            playServices = false;
        } else {
            Timber.tag("GCM").i("This device is supported.");
        }
        return playServices;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, the code askForLocationPermission uses.
        switch (requestCode) {
            case 1: {
                // A cancelled request gives empty arrays and shows nothing: the first run syncs
                // beacons twice, and the second request meets the first one still open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean hasBeacons = !BDHelper.getHelper().getBeacons().isEmpty();
                    // Same once-only Bluetooth prompt as updatesAndDeletesBeacons. In every other
                    // case the monitoring service starts directly, including when no beacons are
                    // stored or the prompt was already shown.
                    if (hasBeacons && !App.getInstance().isBluetoothEnabled() && !preferences.getBoolean("beaconAlert", false)) {
                        Utils.getDialog(MainActivity.this, getString(R.string.turn_bluetooth), null);
                        preferences.edit().putBoolean("beaconAlert", true).apply();
                    } else {
                        startService(new Intent(this, BeaconsMonitoringService.class));
                        Log.e("LOG", "Lancou servico dos beacons apos permissoes");
                    }
                } else if (grantResults.length > 0) {
                    // A denial shows the no-beacons dialog after every refused request; unlike the
                    // Bluetooth prompt, it is not limited by a flag.
                    Utils.getDialog(MainActivity.this, getString(R.string.no_beacons), null);
                }
                break;
            }

        }

    }


    private void askForLocationPermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Request code 1 routes the answer to case 1 of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * Values 1 to 8 show sp_1 to sp_8 and store the next value, with 8 wrapping to 1. Example: 8
     * shows sp_8 and stores 1. Any other number changes neither the view nor the stored value.
     */
    public void changebackground(int number) {
        ImageView background = (ImageView) findViewById(R.id.background_main);

        switch (number) {
            case 1:
                background.setBackground(getResources().getDrawable(R.drawable.sp_1));
                preferences.edit().putInt("fundo", number + 1).apply();
                break;


            case 2:
                background.setBackground(getResources().getDrawable(R.drawable.sp_2));
                preferences.edit().putInt("fundo", number + 1).apply();
                break;


            case 3:
                background.setBackground(getResources().getDrawable(R.drawable.sp_3));
                preferences.edit().putInt("fundo", number + 1).apply();
                break;


            case 4:
                background.setBackground(getResources().getDrawable(R.drawable.sp_4));
                preferences.edit().putInt("fundo", number + 1).apply();
                break;


            case 5:
                background.setBackground(getResources().getDrawable(R.drawable.sp_5));
                preferences.edit().putInt("fundo", number + 1).apply();
                break;


            case 6:
                background.setBackground(getResources().getDrawable(R.drawable.sp_6));
                preferences.edit().putInt("fundo", number + 1).apply();
                break;


            case 7:
                background.setBackground(getResources().getDrawable(R.drawable.sp_7));
                preferences.edit().putInt("fundo", number + 1).apply();
                break;


            case 8:
                background.setBackground(getResources().getDrawable(R.drawable.sp_8));
                preferences.edit().putInt("fundo", 1).apply();
                break;


        }


    }


    /**
     * First time
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchInfosTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each of the six section listeners adds 20 when it responds, so the fifth response
         * reaches 100.
         */
        private static final int VALUE_TO_INCREASE_PROGRESS = 20;
        /**
         * Counts finished sections; it drives only the dialog's dismissal, not a visible bar.
         */
        private int progressBarStatus;
        private Dialog loading;
        private BackOffice BO;

        /**
         * Once the total reaches 100, dismissal is scheduled 2000 ms later. A sixth response also
         * schedules one, and the null check makes the second dismissal do nothing.
         */
        private void updateProgress(){
            progressBarStatus += VALUE_TO_INCREASE_PROGRESS;
            if (progressBarStatus >= 100) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null && loading.isShowing()) {
                            loading.dismiss();
                            loading = null;
                        }
                    }
                }, 2000);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Timber.e("onPreExecute");
            // The dialog cannot be dismissed by back or by an outside touch; only the cancel
            // button or finished progress closes it.
            loading = new Dialog(MainActivity.this);
            loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loading.setContentView(R.layout.loading_infos);
            loading.setCancelable(false);
            loading.setCanceledOnTouchOutside(false);
            loading.show();

            final Button cancel = (Button) loading.findViewById(R.id.cancel_bt);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Cancel only closes the dialog. The requests keep running, and their
                    // listeners skip the UI updates because loading is null.
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                        loading = null;
                    }
                }

            });
            progressBarStatus = 0;

        }

        @Override
        protected Void doInBackground(Void... params) {
            Timber.e("doInBackground");

            // The BackOffice calls below are asynchronous, so doInBackground returns once they are
            // sent, not when they answer.
            BO = App.getInstance().getBO();
            Timber.e("FIRSTIME");

            BO.getUpdateAgendaByDate(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // Colors the section's label with the theme color to show it has loaded, but
                    // only while the dialog is still open.
                    if (loading != null && loading.isShowing()) {
                        ((TextView) loading.findViewById(R.id.agenda_loading)).setTextColor(getResources().getColor(R.color.apptheme_color));
                        updateProgress();
                    }
                }
            });
            BO.getUpdatesAndDeletesInfo("false", getString(R.string.participacao), 0, 20, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (loading != null && loading.isShowing()) {
                        ((TextView) loading.findViewById(R.id.convite_loading)).setTextColor(getResources().getColor(R.color.apptheme_color));
                        updateProgress();
                    }
                }
            });
            BO.getUpdatesAndDeletesInfo("true", getString(R.string.biografias), 0, 20, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (loading != null && loading.isShowing()) {
                        ((TextView) loading.findViewById(R.id.oradores_loading)).setTextColor(getResources().getColor(R.color.apptheme_color));
                        updateProgress();
                    }
                }
            });
            BO.getUpdatesAndDeletesInfo("false", getString(R.string.avaliacao), 0, 20, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (loading != null && loading.isShowing()) {
                        ((TextView) loading.findViewById(R.id.patrocinadores_loading)).setTextColor(getResources().getColor(R.color.apptheme_color));
                        updateProgress();
                    }

                }
            });
            BO.getUpdatesAndDeletesInfo("true", getString(R.string.galeria), 0, 20, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (loading != null && loading.isShowing()) {
                        ((TextView) loading.findViewById(R.id.informacoes_loading)).setTextColor(getResources().getColor(R.color.apptheme_color));
                        updateProgress();
                    }

                }
            });

            BO.getUpdatesAndDeletesInfo("true", getString(R.string.apresentacoes), 0, 20, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (loading != null && loading.isShowing()) {
                        ((TextView) loading.findViewById(R.id.apresentacoes_loading)).setTextColor(getResources().getColor(R.color.apptheme_color));
                        updateProgress();
                    }

                }
            });

            updatesAndDeletesBeacons(BO);
            // This call has no listener, so it does not move the progress count.
            BO.getAllInfosFirstTime();


            // The first-run flag is cleared as soon as the requests are sent, even if they later
            // fail or the user cancels, so the next launch skips this task.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("FIRSTTIMEACCESS", false);
            editor.apply();

            return null;
        }
    }
}
