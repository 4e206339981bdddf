/*
 * Acts as the launch screen, deciding where the user goes first. onCreate stores screen size,
 * rotation and a nearest reference resolution in the shared preferences, logs the signing-key
 * hashes, then fetches the forum password parameter on first access or otherwise posts the
 * Firebase token. showPublicity either shows a full-screen interstitial banner from the local
 * database, asks the backoffice for banner updates, or waits briefly and moves on. Each banner
 * path ends in startMain, which opens MainActivity and finishes this screen. The password dialog
 * checks input against the stored PASSFORUM value and routes to a notification screen when the
 * launch intent carried a NOT_TYPE extra. Back presses are ignored throughout.
 */
package pt.aldalor.thesam;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Selection;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemPublicity;
import pt.aldalor.thesam.notifications.activities.CalendarNotification;
import pt.aldalor.thesam.notifications.activities.ContentNotification;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreen extends Activity {

    /**
     * App-wide preferences shared by every step here: screen sizes, the PUBLICITY flag, the
     * INTER_ORDER rotation index and the forum password.
     */
    private SharedPreferences preferences;
    private BackOffice BO;
    /**
     * Set when the user opens a banner's link, so that returning to this activity in onResume
     * moves on to MainActivity.
     */
    private boolean bannerClick;
    /**
     * The spinner shown by getPassword; the cancel listener, the response listener,
     * showPasswordDialog and startMain each dismiss it when it is non-null.
     */
    private ProgressDialog progress;
    /**
     * Value of the NOT_TYPE launch extra, or null; after a correct password it picks the screen to
     * open.
     */
    private String notifType;
    /**
     * paramNum and preferencesId are passed together to BO.getParamById; the password dialog reads
     * the same PASSFORUM key.
     */
    private int paramNum;
    private String preferencesId;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = App.getInstance().getPreferences();
        BO = App.getInstance().getBO();


        // This runs before showPublicity because that method reads the WIDTH stored here; apply
        // updates the in-memory preferences at once, so the read sees the new value.
        calculateScreenSizesAndRatio();

        bannerClick = false;

        printKeyHash(this);


        paramNum = 22;
        preferencesId = "PASSFORUM";

        // FIRSTTIMEACCESS defaults to true, so a fresh install takes the password-fetch branch.
        if (preferences.getBoolean("FIRSTTIMEACCESS",true)) {
            /**
             * se for a primeira vez que é utilizado faz uma chamada ao bo
             * para verificar qual é a password do forum
             */
            getPassword(false);
        } else {
            // getToken can return null before Firebase has issued a token, so the token is posted
            // only when present.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if(refreshedToken != null){
                BO.postCode(refreshedToken);
            }
        }

        // Runs right after the password request starts, so the fetch and the banner flow proceed
        // side by side.
        showPublicity();

        // notifType stays null when the intent has no extras or no NOT_TYPE entry.
        notifType = (getIntent().getExtras() != null && getIntent().getExtras().getString("NOT_TYPE") != null ) ? getIntent().getExtras().getString("NOT_TYPE") : null;
    }

    /**
     * Mostra o banner de publicidade
     */
    public void showPublicity() {


        // Three paths: with PUBLICITY set, start() shows a stored banner; online without it, the
        // backoffice call goes with the stored width cast to int (2000 if absent) and the values 0
        // and 20, then a null response leads to start() and any other to startMain; offline, a
        // thread waits 1.5 s and opens MainActivity.
        boolean hasPublicity = preferences.getBoolean("PUBLICITY", false);
        if(hasPublicity) {
            start();
        } else if(Utils.isOnline(this)){
            BO.getUpdatesAndDeletesPublicityByPage(
                    (int) preferences.getFloat("WIDTH", 2000),
                    0,
                    20,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            if (response == null) {
                                start();
                            } else {
                                startMain();
                            }
                        }
                    });
        }else {
            // The 1.5 s pause runs off the main thread so the splash layout keeps drawing;
            // startMain is then called from this worker thread.
            Thread threadInit = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500L);
                        Timber.tag("PUB").w("Nao tenho publicidade para mostrar");
                        startMain();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            });
            threadInit.start();

        }

    }
    /**
     * The progress check covers paths where no spinner was ever created; finish() keeps this
     * screen out of the back stack.
     */
    private void startMain() {
        if(progress!= null)
            progress.dismiss();
        Intent intent = new Intent(SplashScreen.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only true after a banner link was opened, so an ordinary resume does nothing.
        if (bannerClick) {
            startMain();
        }
    }

    /**
     * Shows a cancelable spinner while the password parameter loads. Cancelling dismisses it and
     * calls onBackPressed, which this activity overrides to do nothing, so cancelling only closes
     * the spinner. The response content is not read here; any response either opens the password
     * dialog or closes the spinner, chosen by showPasswordDialog.
     */
    private void getPassword(boolean showPasswordDialog) {
        progress = new ProgressDialog(SplashScreen.this);
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        progress.setContentView(R.layout.wait);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                onBackPressed();
            }
        });

        BO.getParamById(paramNum,
                preferencesId,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        if (showPasswordDialog) {
                            showPasswordDialog();
                        } else {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                        }
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("NEWINTENT","NOVO INTENT SPLASHSCREEN");
    }

    /**
     * Stores HEIGHT, WIDTH and ROTATION, then picks among five reference portrait sizes the one
     * whose height/width ratio is closest to the display's and stores it as strings SCREEN_X and
     * SCREEN_Y.
     */
    private void calculateScreenSizesAndRatio() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("HEIGHT", metrics.heightPixels);
        editor.putFloat("WIDTH", metrics.widthPixels);
        editor.putInt("ROTATION", display.getRotation());

        Log.e("Splash","Height; "+metrics.heightPixels+" Width: "+metrics.widthPixels);

        Point size = new Point();
        display.getSize(size);

        float aspect_dif;
        int screen_x, screen_y;
        screen_x = 768;
        screen_y = 1024;
        // Each test below replaces the best so far only on a strictly smaller difference, so on a
        // tie the earlier candidate stays. Example 1080x2160 (ratio 2.0): 1024/768 gives 0.667,
        // 1440/960 gives 0.5, 1280/768 gives 0.333, 1920/1080 gives 0.222, 1280/800 gives 0.4 and
        // is not taken, so 1080x1920 is stored.
        aspect_dif = Math.abs((float) size.y / size.x - 1024f / 768);

        if (aspect_dif > Math.abs((float) size.y / size.x - 1440f / 960)){
            screen_x = 960;
            screen_y = 1440;
            aspect_dif = Math.abs((float) size.y / size.x - 1440f / 960);
        }
        if (aspect_dif > Math.abs((float) size.y / size.x - 1280f / 768)){
            screen_x = 768;
            screen_y = 1280;
            aspect_dif = Math.abs((float) size.y / size.x - 1280f / 768);
        }
        if (aspect_dif > Math.abs((float) size.y / size.x - 1920f / 1080)){
            screen_x = 1080;
            screen_y = 1920;
            aspect_dif = Math.abs((float) size.y / size.x - 1920f / 1080);
        }
        if (aspect_dif > Math.abs((float) size.y / size.x - 1280f / 800)){
            screen_x = 800;
            screen_y = 1280;
            aspect_dif = Math.abs((float) size.y / size.x - 1280f / 800);
        }

        editor.putString("SCREEN_X",""+screen_x);
        editor.putString("SCREEN_Y",""+screen_y);

        // A single apply writes all the screen values together.
        editor.apply();

    }

    /**
     * On a worker thread, waits 1.5 s, loads the Interstitial banners for today's date
     * (yyyy-MM-dd) and shows the one at INTER_ORDER on the UI thread. showFullScreenBanner
     * advances INTER_ORDER, so banners rotate across launches.
     */
    private void start() {
        Thread thread = new Thread (new Runnable() {
            @Override
            public void run() {
                try {

                    Thread.sleep(1500L);
                    final ItemPublicity item;
                    BDHelper db = BDHelper.getHelper();
                    boolean isEmpty = true;
                    List<ItemPublicity> lista = db.getListOfBanners("Interstitial", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                    if(lista.size() != 0){
                        isEmpty = false;
                    }
                    if(!isEmpty) {
                        // Wraps the rotation: with 3 banners and INTER_ORDER at 3, the index
                        // resets to 0 and lista[0] is shown.
                        if (preferences.getInt("INTER_ORDER", 0) >= lista.size()) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("INTER_ORDER", 0);
                            editor.apply();
                        }
                        item = lista.get(
                                preferences.getInt("INTER_ORDER", 0)
                        );
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFullScreenBanner(item);
                            }
                        });
                        // An auto-close banner is left after its value times 1000 ms (5 gives 5000
                        // ms); without auto-close, the close button or a banner click must move
                        // on.
                        if (item.getAutoClose() != 0) {
                            Timber.tag("PUB").w("com autoclose");
                            Thread.sleep(item.getAutoClose() * 1000);
                            startMain();
                        }else{
                            Timber.tag("PUB").w("sem autoclose");
                        }
                    }
                    else{
                        // No banner valid today, so MainActivity opens at once.
                        Timber.w("PUB", "Nao é a 1 Vez mas nao tenho publicidade para mostrar");
                        startMain();
                    }
                } catch (InterruptedException | SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Replaces the spinner with a full-screen, transparent, non-cancelable dialog, so only a
     * correct password closes it.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void showPasswordDialog() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

        final Dialog passwordDialog = new Dialog(SplashScreen.this);
        passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passwordDialog.setContentView(R.layout.password_layout_dialog);
        passwordDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        passwordDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordDialog.setCancelable(false);
        passwordDialog.setCanceledOnTouchOutside(false);

        passwordDialog.show();

        final EditText passwordEdit = passwordDialog.findViewById(R.id.password_edit_text);
        passwordEdit.requestFocus();
        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter on key-down is handled; other keys return false so the EditText still
                // receives them.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            TextView erro = passwordDialog.findViewById(R.id.form_error);
                            erro.setVisibility(View.INVISIBLE);

                            String pass = passwordEdit.getText().toString();

                            // The comparison ignores letter case.
                            if (pass.equalsIgnoreCase(preferences.getString("PASSFORUM", "pass"))) {
                                passwordDialog.dismiss();



                                // NOT_TYPE "3" or "4" opens ContentNotification and "1" opens
                                // CalendarNotification, each with the launch extras copied; any
                                // other value opens MainActivity. Without a notification, the
                                // banner flow runs.
                                if(notifType != null){
                                    Intent intent;
                                    switch (notifType){
                                        case "4":
                                        case "3":
                                            intent = new Intent(SplashScreen.this, ContentNotification.class);
                                            intent.putExtras(getIntent().getExtras());
                                            break;
                                        case "1":
                                            intent = new Intent(SplashScreen.this, CalendarNotification.class);
                                            intent.putExtras(getIntent().getExtras());
                                            break;
                                        default:
                                            intent = new Intent(SplashScreen.this, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            break;
                                    }

                                    startActivity(intent);
                                    finish();

                                }else {
                                    showPublicity();
                                }

                            } else {
                                // A wrong entry shows the error text and clears the field for a
                                // new try.
                                erro.setText(getString(R.string.wrong_password));
                                passwordEdit.setText("");
                                erro.setVisibility(View.VISIBLE);
                            }
                            // Returning true consumes Enter so the EditText does not also act on
                            // it.
                            return true;

                        default:
                            break;
                    }
                }
                return false;
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        passwordEdit.requestFocus();
        // SHOW_IMPLICIT asks for the keyboard as a request the system may decline.
        imm.showSoftInput(passwordEdit, InputMethodManager.SHOW_IMPLICIT);
        final ImageView showHidePw = passwordDialog.findViewById(R.id.show_hide_pw);
        // Press and hold reveals the password: ACTION_DOWN switches to plain text and ACTION_UP
        // masks it again. The cursor position is saved and restored around each switch. Returning
        // true on ACTION_DOWN is what makes the later ACTION_UP reach this listener.
        showHidePw.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                Log.e("Pass", "Estou a tocar "+motionEvent.getAction());
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    int cursorPosition = passwordEdit.getSelectionStart();
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    Selection.setSelection(passwordEdit.getText(), cursorPosition);
                    result = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    int cursorPosition = passwordEdit.getSelectionStart();
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    Selection.setSelection(passwordEdit.getText(), cursorPosition);
                    result = true;
                }
                return result;
            }
        });

    }

    /**
     * The dialog cannot be cancelled, and it is shown only while the activity is not finishing.
     * The image comes from the app's files directory under the item's image link; when that file
     * exists, the print count is raised and saved, and INTER_ORDER moves to the next banner.
     */
    @SuppressLint("SimpleDateFormat")
    private void showFullScreenBanner(final ItemPublicity item) {
        final Dialog bannerDialog = new Dialog(this, R.style.myOwnTheme);
        bannerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bannerDialog.setContentView(R.layout.fullscreenbanner);
        bannerDialog.setCancelable(false);
        if (!this.isFinishing()) {
            bannerDialog.show();
        }
        final ImageButton banner = bannerDialog.findViewById(R.id.fullScreenBanner);
        final ImageButton closeBanner = bannerDialog.findViewById(R.id.closeFullScreenBanner);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inSampleSize 1 decodes the image at full size.
        opts.inSampleSize = 1;
        File file = new File(getApplicationContext().getFilesDir(), item.getImagelink());

        if (file.exists()) {
            Timber.tag("PUB").w("------------- ");
            Timber.tag("PUB").w("PATH : " + file.getPath());
            Timber.tag("PUB").w("PRINTS DA BD: " + item.getNumberOfPrints());
            Timber.tag("PUB").w("CLICKS DA BD: " + item.getNumberOfClicks());
            Timber.tag("PUB").w("ORDER \tDA ADD: " + item.getOrder());
            Timber.tag("PUB").w("AUTOCLOSE: " + item.getAutoClose());
            Timber.tag("PUB").w("ID: " + item.getId());
            Timber.tag("PUB").w("------------- ");
            banner.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), opts));
            int prints = item.getNumberOfPrints();
            prints++;
            item.setNumberOfPrints(prints);
            BDHelper db = BDHelper.getHelper();
            db.createOrUpdateItemPublicity(item);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("INTER_ORDER", preferences.getInt("INTER_ORDER", 0) + 1);
            editor.apply();
            // A click handler is set only when online and the URL is neither empty nor the text
            // "null".
            if (Utils.isOnline(this) && !item.getUrl().equals("") && !item.getUrl().equals("null")) {
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int clicks = item.getNumberOfClicks();
                            clicks++;
                            item.setNumberOfClicks(clicks);
                            BDHelper db = BDHelper.getHelper();
                            db.createOrUpdateItemPublicity(item);
                            bannerDialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(item.getUrl()));
                            startActivity(intent);
                            // onResume sees this flag when the user comes back from the link and
                            // opens MainActivity.
                            bannerClick = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while counting or opening the link still leads on to
                            // MainActivity.
                            startMain();
                        }
                    }
                });
            }
        }

        closeBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerDialog.dismiss();
                startMain();
            }
        });
        // Auto-close banners hide the close button, because the start() thread calls startMain
        // when their time runs out.
        if (item.getAutoClose() != 0) {
            closeBanner.setVisibility(View.GONE);
        }
    }


    /**
     * Back is ignored so the user cannot leave the splash flow; the spinner's cancel listener
     * relies on this.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Logs each signing certificate's SHA digest in Base64, one line per signature; any failure is
     * only logged.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static void printKeyHash(Activity context) {
        PackageInfo packageInfo;
        String key = null;
        try {
            //getting application package name, as defined in manifest
            String packageName = context.getApplicationContext().getPackageName();

            //Retrieving package info
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            Log.e("Package Name=", context.getApplicationContext().getPackageName());

            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                key = new String(Base64.encode(md.digest(), Base64.DEFAULT));

                Log.e("Key Hash=", key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Highlights the tapped city and resets the other to black on white. The porto view sets
     * EVENT_ID to 2074 and any other view to 2075, saves it in preferences, then fetches the
     * password parameter.
     */
    public void pickCity(View v) {
        ((TextView)v).setTextColor(getResources().getColor(android.R.color.white));
        v.setBackgroundColor(getResources().getColor(R.color.apptheme_color));

        if (v.getId() == R.id.porto) {
            TextView lisboa = findViewById(R.id.lisboa);
            lisboa.setTextColor(getResources().getColor(android.R.color.black));
            lisboa.setBackgroundColor(getResources().getColor(android.R.color.white));
            BackOffice.EVENT_ID = 2074;
            preferences.edit().putString("EVENT_ID", "2074").apply();
        } else {
            TextView porto = findViewById(R.id.porto);
            porto.setTextColor(getResources().getColor(android.R.color.black));
            porto.setBackgroundColor(getResources().getColor(android.R.color.white));
            BackOffice.EVENT_ID = 2075;
            preferences.edit().putString("EVENT_ID", "2075").apply();
        }

        getPassword(false);
    }

    /**
     * Same highlighting and static EVENT_ID choice as pickCity, but nothing is saved and no fetch
     * starts.
     */
    public void prePickCity(View v) {
        ((TextView)v).setTextColor(getResources().getColor(android.R.color.white));
        v.setBackgroundColor(getResources().getColor(R.color.apptheme_color));

        if (v.getId() == R.id.porto) {
            TextView lisboa = findViewById(R.id.lisboa);
            lisboa.setTextColor(getResources().getColor(android.R.color.black));
            lisboa.setBackgroundColor(getResources().getColor(android.R.color.white));
            BackOffice.EVENT_ID = 2074;
        } else {
            TextView porto = findViewById(R.id.porto);
            porto.setTextColor(getResources().getColor(android.R.color.black));
            porto.setBackgroundColor(getResources().getColor(android.R.color.white));
            BackOffice.EVENT_ID = 2075;
        }
    }
}
