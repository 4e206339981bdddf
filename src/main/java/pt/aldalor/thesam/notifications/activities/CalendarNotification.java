/*
 * Shows one agenda entry, chosen by the "Id" extra of the launching intent, in the calendar detail
 * layout. onCreate sets up the shared image loader and a wait dialog that cannot be cancelled.
 * With a connection it asks the back office for the entry; without one it reads the entry from the
 * local database. Every path that finds an entry copies the stored ItemCalendar into the detail
 * fields, formats its date and calls setLayout, which fills the views and dismisses the dialog.
 * With no id or no stored entry, the activity goes back to MainActivity through onBackPressed.
 */
package pt.aldalor.thesam.notifications.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemCalendar;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CalendarNotification extends Activity {
    /**
     * Shown in onCreate before any data is loaded and dismissed at the end of setLayout.
     */
    private ProgressDialog progress;
    /**
     * Title for the navigation bar, taken from R.string.agenda; it is also passed as "titleBar" to
     * the zoom screen.
     */
    private String theme;
    private BackOffice BO;

    //details vars
    private String title;
    private String description;
    private String descriptionDetail;
    /**
     * Display text built from the item's time and date, either "Às <time> de <dd/MMM>" or the raw
     * "<time> <date>" when the date cannot be parsed.
     */
    private String date;
    private String localDetail;
    private String linkDetail;
    /**
     * File name relative to getFilesDir(); when null, the image button opens linkDetail instead of
     * the zoom screen.
     */
    private String imageDetail;
    private ImageLoader imageLoader;
    private BDHelper db;
    protected DisplayImageOptions options;

    /**
     * Read from the "Id" extra; if it stays null nothing can be loaded and the activity leaves.
     */
    private String id;

    /**
     * calligraphy override
     * @param newBase the context
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to the views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_itemdetail);

        //default image loader
        imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton; setLayout only re-initialises it when isInited()
        // reports false.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // An empty URI shows ic_empty and a failed load shows ic_launcher; RGB_565 stores 2 bytes
        // per pixel instead of 4, halving bitmap memory.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        // Called after show() so that the wait layout replaces the content ProgressDialog builds
        // the first time it is shown.
        progress.setContentView(R.layout.wait);
        theme = getString(R.string.agenda);
        Utils.navigationBar(this, theme);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above the dialog frame is made transparent so that only the wait
            // layout is visible.
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Without extras, id stays null and control falls through to the final onBackPressed
        // branch.
        if(getIntent().getExtras()!=null) {
            this.id = getIntent().getExtras().getString("Id");
        }else{
            Timber.w("NewsNotification : bundle null");
        }

        // Online with an id goes through the back office; offline with an id reads the local
        // database directly.
        if (Utils.isOnline(this)&&id!=null) {
            getMyAgenda();
        }else if(id!=null) {
            Timber.w("estou Offline");
            if(db==null)
                db = BDHelper.getHelper();
            ItemCalendar item = db.getCalendarItemById(id);
            if(item!=null){
                // Fallback text used if parsing fails, so the screen still shows time and raw
                // date.
                String data = item.getTime() + " " + item.getData();
                Date d;

                try {
                    // parse throws ParseException when the stored date is not yyyy-MM-dd; "dd/MMM"
                    // then formats day and short month name in the default locale.
                    d = new SimpleDateFormat("yyyy-MM-dd").parse(item.getData());
                    data = "Às " + item.getTime() + " de ";
                    data += new SimpleDateFormat("dd/MMM").format(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                title = item.getTitle();
                description = item.getDescription();
                localDetail = item.getLocalDetail();
                description = item.getDescription();
                descriptionDetail = item.getDescriptionDetail();
                linkDetail = item.getLinkDetail();
                date = data;
                imageDetail = item.getImageDetail();
                setLayout();
            }else{
                // No stored entry for this id, so the screen returns to the main activity.
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Fetches the entry from the back office; the listener then reads it back from the local
     * database rather than from the response object.
     */
    private void getMyAgenda(){
        BO=App.getInstance().getBO();
        // Connectivity is checked again here, and a lost connection sends the user back to the
        // main screen.
        if (Utils.isOnline(this)) {
            BO.getAgendaById(id, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // A null response is handled as success and reads the entry straight from the
                    // database with a local helper variable; a non-null response goes to
                    // getErrorFromBO, which also reads the database but leaves when the entry is
                    // missing.
                    if (response==null) {
                        BDHelper db = BDHelper.getHelper();
                        ItemCalendar item = db.getCalendarItemById(id);

                        String data = item.getTime() + " " + item.getData();
                        Date d;

                        try {
                            d = new SimpleDateFormat("yyyy-MM-dd").parse(item.getData());
                            data = "Às " + item.getTime() + " de ";
                            data += new SimpleDateFormat("dd/MMM").format(d);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        title = item.getTitle();
                        description = item.getDescription();
                        localDetail = item.getLocalDetail();
                        description = item.getDescription();
                        descriptionDetail = item.getDescriptionDetail();
                        linkDetail = item.getLinkDetail();
                        date = data;
                        imageDetail = item.getImageDetail();
                        setLayout();
                    } else {
                       getErrorFromBO();
                    }
                }
            });
        } else {
            onBackPressed();
        }
    }

    /**
     * Fills the screen from the locally stored entry when the back office answered with a non-null
     * response; the helper is obtained lazily into the db field.
     */
    public void getErrorFromBO(){
        if(db==null)
            db = BDHelper.getHelper();
        if(id!=null) {
            ItemCalendar item = db.getCalendarItemById(id);
            if(item!=null) {
                String data = item.getTime() + " " + item.getData();
                Date d;

                try {
                    d = new SimpleDateFormat("yyyy-MM-dd").parse(item.getData());
                    data = "Às " + item.getTime() + " de ";
                    data += new SimpleDateFormat("dd/MMM").format(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                title = item.getTitle();
                description = item.getDescription();
                localDetail = item.getLocalDetail();
                description = item.getDescription();
                descriptionDetail = item.getDescriptionDetail();
                linkDetail = item.getLinkDetail();
                date = data;
                imageDetail = item.getImageDetail();
                setLayout();
            } else {
                onBackPressed();
            }
        }else {
            onBackPressed();
        }
    }

    /**
     * Takes a View so it can be bound as an onClick handler; CLEAR_TASK together with NEW_TASK
     * empties the task so MainActivity becomes its only activity.
     */
    public void goToMenu(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Back always starts MainActivity and finishes this screen instead of popping the stack, and
     * the loading paths use it as their exit when there is nothing to show.
     */
    @Override
    public void onBackPressed() {
        Intent main = new Intent(this, MainActivity.class);
        startActivity(main);
        finish();
    }

    /**
     * Fills every view from the detail fields, so it must run only after they are set; it ends by
     * dismissing the wait dialog.
     */
    private void setLayout() {
        TextView titleNav = (TextView) findViewById(R.id.title);
        titleNav.setText(title);

        TextView local = (TextView)findViewById(R.id.local);
        // The literal text "null" is treated the same as a missing value.
        if (localDetail==null||localDetail.equals("null")) {
            local.setVisibility(View.GONE);
        } else {
            local.setVisibility(View.VISIBLE);
            local.setText("Local: " + localDetail);
        }

        TextView descriptionTV = (TextView) findViewById(R.id.description);
        // An empty description is hidden but still given the "no description" text, so the check
        // below can reveal it if the detail text is hidden too.
        if (description==null||description.equals("null")||description.equalsIgnoreCase("")||description.equalsIgnoreCase("")) {
            descriptionTV.setText(getString(R.string.semDescricaoDisponivel));
            descriptionTV.setVisibility(View.GONE);
        } else {
            descriptionTV.setText(description);
            descriptionTV.setVisibility(View.VISIBLE);
        }

        TextView descriptionTV2 = (TextView) findViewById(R.id.descriptiont);
        if (descriptionDetail==null||descriptionDetail.equals("null")||descriptionDetail.equalsIgnoreCase("")||descriptionDetail.equalsIgnoreCase("")) {
            descriptionTV2.setVisibility(View.GONE);
        } else {
            descriptionTV2.setText(descriptionDetail);
            descriptionTV2.setVisibility(View.VISIBLE);
        }

        // Both texts hidden: the first view is shown again with the placeholder message, so the
        // screen never lacks a description line.
        if(descriptionTV.getVisibility()==View.GONE&&descriptionTV2.getVisibility()==View.GONE){
            descriptionTV.setVisibility(View.VISIBLE);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.image);
        // true means a tap opens the zoom screen for the stored image; false means a tap opens
        // linkDetail with ACTION_VIEW.
        boolean listenerNewsDetail = true;
        if(imageDetail!=null) {
            File file = new File(getFilesDir(), imageDetail);
            if (file.exists()) {
                if (!imageLoader.isInited())
                    imageLoader.init(ImageLoaderConfiguration.createDefault(this));

                imageLoader.displayImage("file://" + file.getPath(), imageButton, options);
            }
        } else {
            listenerNewsDetail=false;
            // fallback drawable given by its raw resource id
            imageLoader.displayImage("drawable://2131230986", imageButton, options);
        }
        if(listenerNewsDetail){
            imageButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    Log.w("NewsView","OnclickListener imageTv");
                    try {
                        Intent intent = new Intent(CalendarNotification.this, ImageZoomDetailActivity.class);
                        Bundle bundle = new Bundle();
                        // The zoom screen receives the same relative file name, not the full path.
                        bundle.putString("fileLink", imageDetail);
                        bundle.putString("titleBar", theme);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            imageButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Any exception, such as no activity able to handle the link, is printed
                        // and ignored.
                        intent.setData(Uri.parse(linkDetail));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        TextView subtitleTV = (TextView) findViewById(R.id.date);
        // Both loading paths always set date, so this only hides it when the text is the literal
        // "null".
        if (date==null||date.equals("null")) {
            subtitleTV.setVisibility(View.GONE);
        } else {
            subtitleTV.setText(date);
        }

        TextView urlTV = (TextView) findViewById(R.id.link);
        if (linkDetail==null||linkDetail.equals("null")) {
            urlTV.setVisibility(View.GONE);
        } else {
            urlTV.setText(linkDetail);
            // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the text
            // into clickable links.
            Linkify.addLinks(urlTV, Linkify.ALL);
        }
        // Closes the wait dialog once all views have been filled.
        if (progress != null)
            progress.dismiss();
    }
}
