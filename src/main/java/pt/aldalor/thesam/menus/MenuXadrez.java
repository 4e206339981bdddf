/*
 * Shows the app's main menu as a horizontally scrolling grid of buttons and owns the info dialog
 * about the venue. onCreateView inflates the grid, wires each button to a fragment transaction,
 * activity or helper, and sets up the arrows that hint at more content off screen. It then builds
 * the Portuguese info page into dialogView, which showWarningDialog later wraps in a dialog; the
 * dialog's language buttons rebuild that view and reopen the dialog. When a permission request
 * returns, onRequestPermissionsResult reruns the action that asked for it.
 */
package pt.aldalor.thesam.menus;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.Avaliacao;
import pt.aldalor.thesam.GalleryMenu;
import pt.aldalor.thesam.GameActivity;
import pt.aldalor.thesam.HashtagMenu;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.MuralMenu;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.map.Localizacao;
import pt.aldalor.thesam.news.NewsMenu;
import pt.aldalor.thesam.socialNetworks.SocialMenu;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

/**
 * Main menu grid fragment. It also owns the info dialog, whose content view is kept in a field
 * of this instance.
 */
public class MenuXadrez extends Fragment {

    private MainActivity activity;
    private View v;
    private SharedPreferences preferences;
    private ImageLoader imageLoader;
    private DisplayImageOptions optionsRounded;
    private Handler handler;
    private View dialogView;

    public static MenuXadrez newInstance(){
        return new MenuXadrez();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a parent container there is nothing to attach to, so no view is built and the
        // fields below stay unset.
        if (container == null) {
            return null;
        }
        v = inflater.inflate(R.layout.menu_xadrez, container, false);

        activity = (MainActivity) getActivity();
        preferences = App.getInstance().getPreferences();

        handler = new Handler();

        initButtons();

        setScrollArrows();

        // The shared loader is initialised on every view creation with the default configuration;
        // optionsRounded then asks for rounded corners, the same placeholder image for loading,
        // empty and failed loads, and RGB_565 bitmaps to halve memory per pixel.
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getActivity());
        imageLoader.init(config);

        optionsRounded = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .showStubImage(R.drawable.loginbt)
                .showImageForEmptyUri(R.drawable.loginbt)
                .showImageOnFail(R.drawable.loginbt)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Set in the arguments when the fragment is opened from the tracing service, so the map
        // starts straight away.
        if (getArguments() != null && getArguments().getBoolean("FROM_TRACE_SERVICE")) Utils.startMap(this);

        // Must run before the info icon can be tapped, because showWarningDialog uses dialogView
        // without checking for null.
        prepareWebview("PT");

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the left arrow at the start of the scroll and the right arrow near the end, and shows
     * both anywhere else.
     */
    private void setScrollArrows(){
        final HorizontalScrollView horizontalScrollView = v.findViewById(R.id.horizontal_scroll);
        final View leftArrow = v.findViewById(R.id.left_arrow);
        final View rightArrow = v.findViewById(R.id.right_arrow);

        // Layouts without the arrows get no listener at all.
        if (leftArrow == null || rightArrow == null) return;

        horizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // getResources needs the fragment to be attached, and scroll callbacks can still
            // arrive after it is detached.
            if (isAdded()) {

                int menuWidth = (int) getResources().getDimension(R.dimen.menu_size_width);
                int menuCount = ((ViewGroup) v.findViewById(R.id.first_row)).getChildCount();
                // The content width is estimated from the first row only, as its child count times
                // one fixed cell width. For example, 5 cells of 100 px give 500 px; with a 320 px
                // wide view scrolled to 175, the difference is 500 - 495 = 5, which is below 10,
                // so the right arrow is hidden.
                int totalWidth = menuWidth * menuCount;
                int scrollDifference = totalWidth - (horizontalScrollView.getWidth() + horizontalScrollView.getScrollX());
                int scrollX = horizontalScrollView.getScrollX();

                // Each event changes at most one arrow in the first two branches, and the final
                // branch restores both once the user scrolls away from either end.
                if (scrollX == 0) {
                    leftArrow.setVisibility(View.GONE);
                } else if (scrollDifference < 10) {
                    rightArrow.setVisibility(View.GONE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Binds each grid cell. Most cells replace the current screen through the activity's
     * performTransaction, while others delegate to Utils helpers or start an activity.
     */
    private void initButtons(){

        v.findViewById(R.id.infoIcon).setOnClickListener(v -> showWarningDialog());

        // ---------------- BILHETES ------------------- //

         v.findViewById(R.id.line1_bt1).setOnClickListener(v -> {
             preferences = App.getInstance().getPreferences();
                  Utils.createWebview(activity, "BILHETES", 1065, "Tickets");
        });


        // ---------------- REDES SOCIAIS ------------------- //
        v.findViewById(R.id.line1_bt2).setOnClickListener(v -> {

            preferences = App.getInstance().getPreferences();
            activity.performTransaction(new SocialMenu());
        });

        v.findViewById(R.id.line1_bt3).setOnClickListener( v -> {
            activity.performTransaction(new MuralMenu());
        });

        v.findViewById(R.id.line1_bt4).setOnClickListener(v -> {
           activity.performTransaction(new NewsMenu());
        });

        v.findViewById(R.id.line1_bt5).setOnClickListener(v -> {
          activity.performTransaction(new Localizacao());
        });

        v.findViewById(R.id.line1_bt6).setOnClickListener(v -> {
            Utils.takePhoto(MenuXadrez.this);
        });

        v.findViewById(R.id.line1_bt7).setOnClickListener(v -> {
            Utils.openRealidadeAumentada(MenuXadrez.this);

        });

           v.findViewById(R.id.line1_bt8).setOnClickListener( v -> {
               activity.performTransaction( new GalleryMenu());

           });

           v.findViewById(R.id.line1_bt9).setOnClickListener(v -> Utils.createList(activity,getString(R.string.menu_artistas)));


        v.findViewById(R.id.line1_bt10).setOnClickListener(v -> {
            activity.performTransaction(new HashtagMenu());

        });
        v.findViewById(R.id.line1_bt11).setOnClickListener(v -> {
            // Opens the game screen, passing its theme key, a numeric parameter and the
            // preferences file name as extras.
            Intent intent = new Intent(getContext(), GameActivity.class);
            intent.putExtra("INFO_THEME", "JOGO");
            intent.putExtra("PARAM_NUM", 34);
            intent.putExtra("PREFERENCES_NAME", "game");
            startActivity(intent);
        });

        v.findViewById(R.id.line1_bt12).setOnClickListener(v -> {
            // The rating screen is only opened when Utils reports a connection; otherwise a
            // no-internet dialog is shown.
            if (Utils.isOnline(getActivity())) {
                activity.performTransaction(new Avaliacao());
            } else Utils.getDialog(getActivity(), getString(R.string.no_internet), null);
        });
    }
     @Override
         public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
         Timber.e("requestCode " + requestCode);

         // If request is cancelled, the result arrays are empty.
         if (Utils.checkGrantedPermissions(grantResults)) {
             // permission was granted
             switch (requestCode) {
                 case Utils.PHOTO_PERMISSIONS:
                     Utils.takePhoto(MenuXadrez.this);
                     break;

             case Utils.CALENDAR_PERMISSIONS:
                 Utils.startCalendar(MenuXadrez.this);
                 break;

             case Utils.LOCATION_PERMISSIONS:
                     Utils.startMap(MenuXadrez.this);
              break;

             case Utils.REALIDADEAUMENTADA_PERMISSIONS:
                 Utils.openRealidadeAumentada(MenuXadrez.this);
                 break;

             case Utils.GALLERY_PERMISSIONS:
                 Utils.startGallery(MenuXadrez.this);
                 break;
             }

         } else {
             Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
         }
     }

    /**
     * Builds a fresh info view whose WebView renders the chosen language's string resource inside
     * a small HTML page that uses the bundled font. Only "PT" and "EN" produce text; any other
     * value loads an empty page.
     */
    private void prepareWebview(String language){
        // Replaces the dialog's view each time, so the next showWarningDialog uses this
        // language.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.web_view_3, null);

        WebView webView       = (WebView) dialogView.findViewById(R.id.webViewLayout);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
        // Margins of 20 dp at the sides and 10 dp on top, converted to pixels for this screen.
        layoutParams.setMargins(Utils.dpToPx(activity,20), Utils.dpToPx(activity,10), Utils.dpToPx(activity,20),0);
        webView.setLayoutParams(layoutParams);

        String htmlStart = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/Font/Gotham-Book.otf\")}";
        String bodyStyle = "body {font-family: MyFont;font-size: small;  text-align: justify;}";
        String bodyStart = "</style></head><body>";

        String htmlEnd = "</text></body></html>";
        String myHtmlString = "";
        if(language.equals("PT")) {
            String bodyText = getString(R.string.textoinfo);
            myHtmlString = htmlStart + bodyStyle + bodyStart + bodyText + htmlEnd;
        }
        if(language.equals("EN")) {
            String bodyText = getString(R.string.textoinfoEN);
            myHtmlString = htmlStart + bodyStyle + bodyStart + bodyText + htmlEnd;
        }
        webView.setVisibility(View.VISIBLE);
        webView.setVerticalScrollBarEnabled(false);
        String mime = "text/html";
        String encoding = "utf-8";
        // Transparent, so the dialog background shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadDataWithBaseURL(null, myHtmlString, mime, encoding,null);
    }

    /**
     * Each call makes a new Dialog around the current dialogView, so after a language switch the
     * reopened dialog shows the rebuilt view.
     */
    private void showWarningDialog(){

        // custom dialog
        final Dialog infoDialog = new Dialog(getActivity());
        // A view can have only one parent, so it is taken out of the previous dialog's hierarchy
        // before setContentView reuses it.
        if(dialogView.getParent() != null) {
            ((ViewGroup) dialogView.getParent()).removeView(dialogView );
        }
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(dialogView);

        infoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Back presses and outside touches are ignored, so only the close or language buttons can
        // dismiss the dialog.
        infoDialog.setCancelable(false);
        infoDialog.setCanceledOnTouchOutside(false);
        infoDialog.show();

        infoDialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { infoDialog.dismiss(); }
        });

        infoDialog.findViewById(R.id.pt).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          infoDialog.dismiss();
           prepareWebview("PT");
           showWarningDialog();

            }
        });
        infoDialog.findViewById(R.id.en).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                infoDialog.dismiss();
                prepareWebview("EN");
                showWarningDialog();

            }
        });

        infoDialog.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The contact address comes from the "APP_PREFERENCES" file, with a built-in
                // fallback when no address has been stored.
                String emailC = getActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).getString("MAIL_CONTACTO", "info@museum.example");

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject is
                // the app name.
                emailIntent.setData(Uri.parse("mailto:" + emailC));

                try {

                    // Request code 321 tags the result, and a missing handler is reported with a
                    // toast instead of a crash.
                    startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.info_mail_chooser)), 321);

                } catch (ActivityNotFoundException exx) {

                    Toast.makeText(getActivity(), getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
