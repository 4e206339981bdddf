/*
 * Shows the detail of one map point identified by the id extra, reading it from the local BDHelper
 * database. When the stored row already has an optional image link, onCreate fills the views at
 * once through setInfo. Otherwise it shows a blocking progress dialog and calls getPoint, which
 * asks BackOffice for the point and, on a null response, runs setInfo; setInfo reloads the row
 * before filling the views. setInfo picks each text from an optional field, falls back to the base
 * field, and hides views whose values are empty. Lifecycle methods report visibility to App, and
 * the base context is wrapped for Calligraphy.
 */
package pt.aldalor.thesam.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemPoint;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.thesam.zcustoms.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity class that contests the point information
 * <p>
 * Display all the information from a given point in the
 * local db, if the information is already there or goes download
 * the info from the WS and after displays it
 */
public class MapaDetalhe extends FragmentActivity {

    /**
     * Read in getPoint for the stored WIDTH and HEIGHT values.
     */
    private SharedPreferences preferences;
    private BackOffice BO;
    /**
     * Current row for id, replaced by a fresh database read each time setInfo runs.
     */
    private ItemPoint item;
    private BDHelper db;
    private String id;
    /**
     * Created only when onCreate goes to getPoint and null otherwise, which is why it is
     * null-checked before dismiss.
     */
    private ProgressDialog progress;
    /***************************************************************************************
     *
     * Managing Image
     *
     ****************************************************************************************/
    private ImageLoader imageLoader;
    /**
     * RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, so a 1000 by 1000 thumbnail
     * takes about 2 MB rather than 4 MB.
     */
    protected DisplayImageOptions options;

    /**
     * Create the view and binds then to the variables
     * select the things that will be visible beetween
     * the options on the beggining.
     * show loading screen while getting the info for the point
     * to display from the db or from the WS.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_detalhe);

        Bundle bundle = getIntent().getExtras();
        // The Intent must carry extras with an id string; a missing bundle throws here.
        id = bundle.getString("id");

        if (db == null)
            db = BDHelper.getHelper();

        // The row for id must exist, because item is dereferenced right away by the next checks.
        this.item = db.getOnePointRow(id);

        preferences = App.getInstance().getPreferences();

        imageLoader = ImageLoader.getInstance();
        // The ImageLoader singleton is initialized once per process with default settings, and a
        // second init is skipped.
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // A null, empty or literal "null" image link counts as absent and sends the screen down
        // the network path.
        if (item.getImageLinkOpc() != null && !item.getImageLinkOpc().equals("null") && !item.getImageLinkOpc().equals("")) {
            setInfo();
        } else {
            // Not cancelable, so the user cannot dismiss it; it stays until getPoint's response or
            // setInfo dismisses it.
            progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();

            // Set after show(), since the dialog builds its own layout when first shown and would
            // replace content set earlier.
            progress.setContentView(R.layout.wait);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A transparent window background, applied from API 21 onward, leaves only the
                // wait layout visible.
                progress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            getPoint();
        }
        String title = getString(R.string.menu_mapa);
        // An INFO_THEME extra replaces the default map menu title.
        if (bundle.getString("INFO_THEME") != null) {
            title = bundle.getString("INFO_THEME");
        }

        Utils.navigationBar(this, title);
    }

    @Override
    protected void onResume() {
        Log.e("VISIBILITY", "----------- ON RESUME --------------");
        // Marks the app as in the foreground; onPause clears the flag again.
        App.setActivityStatus(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("VISIBILITY", "----------- ON PAUSE --------------");
        App.setActivityStatus(false);
    }

    /**
     * Leave the MapaDetalhe activity manually
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies a fade for the closing transition after the back action finishes the activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Display all the information from a given point in the
     * local db, if the information is already there or goes download
     * the info from the WS and after displays it
     */
    protected void setInfo() {

        if (db == null) {
            db = BDHelper.getHelper();
        }

        // Reloads the row rather than reusing the one read in onCreate, so the views reflect the
        // row as stored when setInfo runs.
        this.item = db.getOnePointRow(id);

        // Closes the wait dialog when setInfo follows getPoint; on the direct path progress is
        // null.
        if (progress != null) {
            progress.dismiss();
        }

        ImageView poiThumbnail = (ImageView) findViewById(R.id.poiThumbnail);
        TextView poiTitle = (TextView) findViewById(R.id.poiTitle);
        TextView poiDescription = (TextView) findViewById(R.id.poiDescription);
        TextView poiDescription2 = (TextView) findViewById(R.id.poiDescription2);
        TextView poiUrl = (TextView) findViewById(R.id.poiUrl);

        final String description = this.item.getDescricao_opc_1();
        final String description_2 = this.item.getDescricao_opc_2();
        final String title_opt = this.item.getTitle_opc();
        final String url = this.item.getUrl();
        final String imageLink;

        // Unlike the check in onCreate, the literal "null" is not excluded here. The link is a
        // file name inside the app's files directory, and the thumbnail is shown only if that file
        // exists; if it does not, visibility is left as the layout set it.
        if (this.item.getImageLinkOpc() != null && !this.item.getImageLinkOpc().equals("")) {
            //Set the new file name
            imageLink = this.item.getImageLinkOpc();
            File file = new File(this.getFilesDir(), imageLink);
            if (file.exists()) {
                Log.w("Info", "Passo - file path: " + file.getPath());
                imageLoader.displayImage("file://" + file.getPath(), poiThumbnail, options);
                poiThumbnail.setVisibility(View.VISIBLE);
                poiThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.w("NewsView", "OnclickListener imageTv");
                        try {
                            Intent intent = new Intent(MapaDetalhe.this, ImageZoomDetailActivity.class);
                            Bundle mBundle = new Bundle();
                            // The zoom screen gets the bare file name, not the full path, along
                            // with the map menu title for its bar.
                            mBundle.putString("fileLink", imageLink);
                            mBundle.putString("titleBar", MapaDetalhe.this.getString(R.string.menu_mapa));
                            intent.putExtras(mBundle);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            poiThumbnail.setVisibility(View.GONE);
        }

        // Title priority is title_opc when it is non-empty and not the literal "null", then
        // getTitle when valid, and otherwise the view is hidden. Example: title_opc "null" with
        // title "Mercado" shows "Mercado", while both empty hides the view.
        if ((title_opt != null && !title_opt.equals(""))) {
            if (!title_opt.equals("null")) {
                poiTitle.setText(title_opt);
                poiTitle.setVisibility(View.VISIBLE);
            } else if (this.item.getTitle() != null && !this.item.getTitle().equalsIgnoreCase("") && !this.item.getTitle().equalsIgnoreCase("null")) {
                poiTitle.setText(this.item.getTitle());
                poiTitle.setVisibility(View.VISIBLE);
            } else
                poiTitle.setVisibility(View.GONE);
        } else {
            if (this.item.getTitle() != null && !this.item.getTitle().equalsIgnoreCase("") && !this.item.getTitle().equalsIgnoreCase("null")) {
                poiTitle.setText(this.item.getTitle());
                poiTitle.setVisibility(View.VISIBLE);
            } else
                poiTitle.setVisibility(View.GONE);
        }

        // Same fallback for the description: descricao_opc_1 first, then getDescricao, whose
        // checks ignore case, and otherwise the view is hidden.
        if (description != null && !description.equals("") && !description.equals("null")) {
            poiDescription.setText(description);
            poiDescription.setVisibility(View.VISIBLE);
        } else {
            if (this.item.getDescricao() != null && !this.item.getDescricao().equalsIgnoreCase("") && !this.item.getDescricao().equalsIgnoreCase("null")) {
                poiDescription.setText(this.item.getDescricao());
                poiDescription.setVisibility(View.VISIBLE);
            } else
                poiDescription.setVisibility(View.GONE);
        }

        // The second description has no fallback and is hidden when absent.
        if (description_2 != null && !description_2.equals("null") && !description_2.equals("")) {
            poiDescription2.setText(description_2);
            poiDescription2.setVisibility(View.VISIBLE);
        } else
            poiDescription2.setVisibility(View.GONE);

        // Linkify turns web addresses in the text into clickable links. The size 14 is in scaled
        // pixels, the default unit of setTextSize(float).
        if (url != null && !url.equals("null") && !url.equals("")) {
            poiUrl.setText(url);
            Linkify.addLinks(poiUrl, Linkify.WEB_URLS);
            poiUrl.setTextSize(14);
            poiUrl.setVisibility(View.VISIBLE);
        } else
            poiUrl.setVisibility(View.GONE);
    }

    /**
     * Go back to the main menu in a fresh task.
     */
    public void goToMenu(View v) {
        // NEW_TASK with CLEAR_TASK clears the task before MainActivity starts, so it becomes the
        // task's only activity; finish() then closes this screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * WS call to get a point; on response the loading screen is
     * dismissed and, when the response is null, setInfo() is called
     * to show the info on the screen.
     */
    protected void getPoint() {

        BO = App.getInstance().getBO();
        // The stored WIDTH and HEIGHT floats are truncated to int, with 1080 when a key is
        // missing, and passed with id to BackOffice.getPointById.
        BO.getPointById(this.id, (int) this.preferences.getFloat("WIDTH", 1080), (int) this.preferences.getFloat("HEIGHT", 1080),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {

                        // The dialog is dismissed for every response, null or not.
                        if (progress != null) {
                            progress.dismiss();
                        }

                        // Only a null response leads to setInfo; any other response just closes
                        // the dialog.
                        if (response == null)
                            setInfo();
                    }
                });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with CalligraphyContextWrapper before the activity uses it.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
