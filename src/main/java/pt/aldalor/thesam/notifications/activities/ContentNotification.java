/*
 * Shows one news item or info entry, chosen by the "Id" and "isNew" extras, in the detail_view
 * layout. With a connection, getMyInfo shows a wait dialog and asks the back office for the item;
 * whatever the response holds, setItem then reads the item from the local database. Offline,
 * setItem reads it directly. setItem copies the ItemNew or ItemInfo fields and calls setLayout,
 * which sets the title, image, texts, option rows and buttons. Sharing goes through a storage
 * permission check, and onRequestPermissionsResult calls shareImage again once the permission is
 * granted.
 */
package pt.aldalor.thesam.notifications.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.ThemesName;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.bd.ItemNew;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ContentNotification extends Activity {
    private ProgressDialog progress;
    /**
     * Loaded by setItem; subtitle is only set for news, while thumbnail and option_1 to option_4
     * are only set for info entries, with option_4 used as the link behind the PDF button.
     */
    private String title, subtitle, description, url, imageLink, thumbnail, theme, option_1, option_2, option_3, option_4;
    private String id;
    /**
     * Selects the news table and getNewById when true, or the info table and getEventInfoById when
     * false; a missing extra reads as false.
     */
    private boolean isNew;
    private BackOffice BO;
    private ImageLoader imageLoader;
    protected DisplayImageOptions options;
    /**
     * Kept as a field so that the bitmap decoded for the previous share can be recycled before a
     * new one is decoded.
     */
    private Bitmap bitmap;

    /**
     * calligraphy override
     * @param newBase the context
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_view);

        //default image loader
        imageLoader = ImageLoader.getInstance();
        // The shared loader is initialised here; setLayout initialises it again only if isInited()
        // is false.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        if(getIntent().getExtras()!=null) {
            id = getIntent().getExtras().getString("Id");
            isNew = getIntent().getExtras().getBoolean("isNew");
        }else{
            Timber.w("ContentNotification : bundle null");
        }

        // Offline with an id skips the wait dialog and reads the database at once.
        if (Utils.isOnline(this) && id != null) {
            getMyInfo();
        } else if(id!=null){
            setItem();
        } else {
            onBackPressed();
        }
    }

    /**
     * The wait dialog is only created on this path, which is why setItem checks progress for null
     * before dismissing it.
     */
    private void getMyInfo(){
        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        progress.setContentView(R.layout.wait);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        BO=App.getInstance().getBO();
        if (Utils.isOnline(this)) {
            if(isNew) {
                // The response is ignored; setItem reads whatever the local database holds for
                // this id.
                BO.getNewById(id, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        setItem();
                    }
                });
            }else {
                BO.getEventInfoById(id, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        setItem();
                    }
                });
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Dismisses the dialog first so it is closed even when the item is missing and the activity
     * leaves.
     */
    private void setItem(){
        if(progress!=null)
            progress.dismiss();
        BDHelper db = BDHelper.getHelper();
        if(isNew) {
            ItemNew item = db.getNewsById(id);
            if(item!=null) {
                title = item.getTitle();
                subtitle = item.getSubtitle();
                description = item.getDescription();
                url = item.getUrl();
                imageLink = item.getImagelink();
                // News always uses the news menu string as its theme; info entries keep their
                // stored theme key, which setLayout turns into a title through ThemesName.
                theme=getString(R.string.menu_noticias);
            } else {
                onBackPressed();
                return;
            }
        }else {
            ItemInfo item = db.getInfoById(id);
            if(item!=null) {
                title = item.getTitle();
                url = item.getUrl();
                description = item.getDescription();
                imageLink = item.getImageLink();
                thumbnail = item.getThumbnail();
                theme = item.getTheme();
                option_1 = item.getOption_1();
                option_2 = item.getOption_2();
                option_3 = item.getOption_3();
                option_4 = item.getOption_4();
            } else {
                onBackPressed();
                return;
            }
        }
        // Reached only when an item was found in the database.
        setLayout();
    }

    public void goToMenu(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent main = new Intent(this, MainActivity.class);
        startActivity(main);
        finish();
    }

    private void setLayout() {
        if(isNew) {
            Utils.navigationBar(this, getString(R.string.menu_noticias));
        }else {
            Utils.navigationBar(this, new ThemesName(this).getThemeName(theme));
        }
        TextView titleNav = (TextView) findViewById(R.id.title);

        titleNav.setText(title);
        ImageView imageView = (ImageView) findViewById(R.id.image);
        boolean listenerNewsDetail = true;
        // Without a full image the thumbnail is shown instead, and a tap opens url rather than the
        // zoom screen; for example imageLink "null" with thumbnail "t.jpg" shows t.jpg.
        if (imageLink==null||imageLink.equals("null")) {
            imageLink = thumbnail;
            listenerNewsDetail=false;
        }
        if(imageLink!=null) {
            File file = new File(getFilesDir(), imageLink);
            // The image is shown only when the file exists in local storage; otherwise the view is
            // hidden.
            if (file.exists()) {
                if (!imageLoader.isInited())
                    imageLoader.init(ImageLoaderConfiguration.createDefault(this));

                imageLoader.displayImage("file://" + file.getPath(), imageView, options);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
        if(listenerNewsDetail){
            imageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("fileLink", imageLink);
                        // The zoom screen title is resolved from the theme at the time of the tap.
                        bundle.putString("titleBar", new ThemesName(ContentNotification.this).getThemeName(theme));
                        try {
                            Intent intent = new Intent(ContentNotification.this, ImageZoomDetailActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            imageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        TextView subtitleTV = (TextView) findViewById(R.id.subtitle);
        // contains("null") also hides any subtitle that only includes that text; news is the only
        // source of a subtitle.
        if (subtitle==null||subtitle.equals("null")||subtitle.equalsIgnoreCase("")||subtitle.contains("null")) {
            subtitleTV.setVisibility(View.GONE);
        } else {
            subtitleTV.setText(subtitle);
        }

        TextView descriptionTV = (TextView) findViewById(R.id.description);
        // A description that contains "null" anywhere is replaced by the "no description" message.
        if (description==null||description.equals("null")||description.contains("null")) {
            descriptionTV.setText(getString(R.string.semDescricaoDisponivel));
        } else {
            descriptionTV.setText(description);
            // Entries whose theme equals "Directorio" get centred description and first two option
            // texts.
            if(theme.equals("Directorio")){
                descriptionTV.setGravity(Gravity.CENTER);
            }
        }

        TextView option_1_view = (TextView) findViewById(R.id.option_1);
        if (option_1==null||option_1.equals("")||option_1.contains("null")) {
            option_1_view.setVisibility(View.GONE);
        } else {
            option_1_view.setVisibility(View.VISIBLE);
            option_1_view.setText(option_1);
            if(theme.equals("Directorio")){
                option_1_view.setGravity(Gravity.CENTER);
            }
        }

        TextView option_2_view = (TextView) findViewById(R.id.option_2);
        if (option_2==null||option_2.equals("")||option_2.contains("null")) {
            option_2_view.setVisibility(View.GONE);
        } else {
            option_2_view.setVisibility(View.VISIBLE);
            option_2_view.setText(option_2);
            if(theme.equals("Directorio")){
                option_2_view.setGravity(Gravity.CENTER);
            }
        }

        TextView option_3_view = (TextView) findViewById(R.id.option_3);
        if (option_3==null||option_3.equals("")||option_3.contains("null")) {
            option_3_view.setVisibility(View.GONE);
        } else {
            option_3_view.setVisibility(View.VISIBLE);
            option_3_view.setText(option_3);
        }
        View pdfBT = findViewById(R.id.pdf_button);
        // Only an exact "null" hides the button here, unlike the contains checks used for the
        // option texts.
        if (option_4==null||option_4.equals("")||option_4.equals("null")) {
            pdfBT.setVisibility(View.GONE);
        } else {
            pdfBT.setVisibility(View.VISIBLE);
            pdfBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(option_4));
                    startActivity(browserIntent);
                }
            });
        }
        ImageView share = (ImageView) findViewById(R.id.share_button);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shareImage runs here only when the check passes; otherwise it can still run
                // later from onRequestPermissionsResult.
                if(Utils.checkStoragePermissions(ContentNotification.this))
                    shareImage();
            }
        });
        share.setVisibility(View.VISIBLE);

        // Without a url the browser button keeps the visibility set in the layout.
        if(url==null||url.equals("null")||url.equals("")) {
        } else {
        ImageView openInBrowser = (ImageView) findViewById(R.id.openInBrowser);
        openInBrowser.setVisibility(View.VISIBLE);
        openInBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        }
    }

    /**
     * Builds an ACTION_SEND intent with subject "<app name> - <title>" and text title, a blank
     * line, then description. Each setType call replaces the previous one, so the type ends as
     * "plain/text" unless the image branch sets "image/jpeg".
     */
    private void shareImage(){
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+ " - " + title);
            intent.setType("message/rfc822");
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_TEXT, title+"\n\n"+description);

            //Set image
            try {
                if (imageLink == null || imageLink.equals("null")) {
                } else {
                    File file = new File(getFilesDir(), imageLink);
                    if (file.exists()) {
                        // Frees the bitmap from an earlier share before decoding the new one.
                        if (bitmap != null)
                            bitmap.recycle();
                        bitmap = BitmapFactory.decodeFile(file.getPath());

                        Utils.fixMediaDir();
                        //Share image
                        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", null);
                        Uri screenshotUri = Uri.parse(path);
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    }
                    // The JPEG type is set whenever an image name is present, even if the file did
                    // not exist.
                    intent.setType("image/jpeg");
                }
            } catch (Exception e) {
            }

            try {
                // The chooser lets the user pick a target app; when no app can handle the intent,
                // a short toast is shown instead.
                startActivity(Intent.createChooser(intent, getString(R.string.info_share_chooser)));
            } catch (ActivityNotFoundException ex) {
                try {
                    Toast.makeText(this, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request code is handled, and sharing is retried only when
        // checkGrantedPermissions accepts the results.
        if(requestCode== Utils.STORAGE_PERMISSIONS){
            if(Utils.checkGrantedPermissions(grantResults))
                shareImage();
        }
    }

}
