/*
 * Shows one item's detail screen from the strings in the fragment arguments. onCreateView copies
 * them into fields, asks the back-office service for a missing image when online, and calls
 * setLayout to fill the title, image, subtitle, description, three option texts, a PDF button, and
 * share and open-in-browser controls. setLayout can run again from the service callback once the
 * image name is read back through BDHelper by id, so it rebinds views and click listeners each
 * time. Images are loaded from the app's private files directory through the ImageLoader
 * singleton, which onDestroy clears and destroys. Sharing is gated by a storage permission check,
 * and a grant reported to onRequestPermissionsResult repeats the share.
 */
package pt.aldalor.thesam.lists.SmallRowsList;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import pt.aldalor.thesam.WebviewSimple;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.thesam.zcustoms.Utils;

/**
 * Every method after onCreateView looks up views through v, so they all rely on onCreateView
 * having run with a non-null container.
 */
public class DetailFragment extends Fragment {
    private View v;
    private MainActivity activity;
    private BDHelper db;
    /**
     * Copied from the arguments Bundle; several checks below treat the literal text "null" like a
     * missing value.
     */
    private String id, title, subtitle, description, url, imageLink, thumbnail, theme, subcategory, option_1, option_2, option_3, option_4;
    private ProgressBar progressImage;
    /**
     * Set from the process-wide ImageLoader singleton in onCreateView; since onDestroy destroys
     * it, a later fragment instance initialises it again.
     */
    private ImageLoader imageLoader;
    /**
     * Shared by every displayImage call: the view is reset before loading, an empty URI shows
     * ic_empty, a failed load shows ic_launcher, and RGB_565 uses 2 bytes per pixel instead of 4.
     */
    protected DisplayImageOptions options;
    private BackOffice BO;
    /**
     * Holds the bitmap decoded for the latest share; the previous one is recycled before each new
     * decode.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent there is nothing to attach to, so no view is built and v and the other
        // fields stay unset.
        if (container == null) {
            return null;
        }

        v = inflater.inflate(R.layout.detail_view, container, false);
        activity = (MainActivity) getActivity();

        // Initialise only when this fragment has no loader yet or the singleton reports it is not
        // initialised, as after another instance's onDestroy called destroy().
        if (imageLoader == null || !imageLoader.isInited()) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        }
        db = BDHelper.getHelper();
        progressImage = (ProgressBar) v.findViewById(R.id.imageLoadingBar);

        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The fragment must be created with arguments; a null Bundle fails on the first getString.
        Bundle bundle = getArguments();

        id = bundle.getString("id");
        title = bundle.getString("title");
        subtitle = bundle.getString("subtitle");
        description = bundle.getString("description");
        url = bundle.getString("url");
        imageLink = bundle.getString("imageLink");
        thumbnail = bundle.getString("thumbnail");
        subcategory = bundle.getString("subcategoria");
        theme = bundle.getString("theme");
        option_1 = bundle.getString("option_1");
        option_2 = bundle.getString("option_2");
        option_3 = bundle.getString("option_3");
        option_4 = bundle.getString("option_4");

        // The mere presence of "ComoChegar" turns the screen into a directions view: the maps link
        // appears, its value is sent as dirflg, and the image block is hidden.
        if (bundle.get("ComoChegar") != null) {
            View googleMapsLink = v.findViewById(R.id.google_maps);
            googleMapsLink.setVisibility(View.VISIBLE);
            googleMapsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The destination is read at click time from the COORDS_COMO_CHEGAR
                    // preference, with a fixed coordinate pair used when the preference is unset.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + App.getInstance().getPreferences().
                                    getString("COORDS_COMO_CHEGAR", "38.742101,-9.152340699999968") + "&dirflg=" + bundle.getString("ComoChegar")));
                    startActivity(intent);
                }
            });
            v.findViewById(R.id.imageLayout).setVisibility(View.GONE);
        }
        // title must be non-null here because toUpperCase is called on it.
        Utils.navigationBar(v, title.toUpperCase(), activity);

        // A fetch runs only when no image name arrived (null or the text "null") and the device is
        // online; offline, setLayout just falls back to the thumbnail.
        if ((imageLink == null || imageLink.equals("null")) && Utils.isOnline(activity)) {
            getMyInfoImage();
        }

        // Runs at once even while a fetch is pending, so the thumbnail fallback shows first and
        // the callback calls setLayout again with the fetched name.
        setLayout();
        return v;
    }

    /**
     * Chooses the request by comparing theme case-insensitively with menu strings: menu_etapas
     * uses getImagesTrialsById, menu_ciclistas uses getImageRegisteredUserById, anything else uses
     * getEventInfoById. Only the exact reply "error" counts as failure; any other reply, null
     * included, is taken as success, and the image name is then read from BDHelper by the same id.
     */
    private void getMyInfoImage() {
        // Indeterminate, because the request reports no progress, only completion.
        progressImage.setIndeterminate(true);
        progressImage.setVisibility(View.VISIBLE);
        BO = App.getInstance().getBO();

        // theme must be non-null; a missing "theme" argument throws here.
        if (theme.equalsIgnoreCase(getString(R.string.menu_etapas))) {
            BO.getImagesTrialsById(id, new Response.Listener<String>() {
                @Override
                public void onResponse(String data) {
                    if (data != null && data.equals("error")) {
                        // error
                        errorMethod();
                    } else {
                        progressImage.setVisibility(View.GONE);
                        // The reply can arrive after the fragment is detached; isAdded() keeps
                        // getString and activity calls in setLayout from running then, while the
                        // spinner is still hidden.
                        if (DetailFragment.this.isAdded()) {
                            imageLink = db.getTrialById(id).getImage();
                            setLayout();
                        }
                    }
                }
            });
        } else if (theme.equalsIgnoreCase(getString(R.string.menu_ciclistas))) {
            BO.getImageRegisteredUserById(id, new Response.Listener<String>() {
                @Override
                public void onResponse(String data) {
                    if (data != null && data.equals("error")) {
                        // error
                        errorMethod();
                    } else {
                        progressImage.setVisibility(View.GONE);
                        if (DetailFragment.this.isAdded()) {
                            imageLink = db.getRegisteredUserById(id).getImage();
                            setLayout();
                        }
                    }
                }
            });
        } else {
            BO.getEventInfoById(id, new Response.Listener<String>() {
                @Override
                public void onResponse(String data) {
                    if (data != null && data.equals("error")) {
                        // error
                        errorMethod();
                    } else {
                        progressImage.setVisibility(View.GONE);
                        if (DetailFragment.this.isAdded()) {
                            imageLink = db.getInfoById(id).getImageLink();
                            setLayout();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shared failure path for all three requests: it shows the error dialog and lays out with
     * whatever imageLink holds, which is the thumbnail after the first setLayout.
     */
    private void errorMethod() {
        progressImage.setVisibility(View.GONE);
        if (DetailFragment.this.isAdded()) {
            Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
            setLayout();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because getInstance() returns one process-wide loader, this empties its memory and disc
        // caches for every screen, and the next onCreateView must initialise it again.
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
            System.gc();
        }
    }

    /**
     * Rebinds views and listeners from the current fields, and runs once directly plus once from a
     * fetch callback, with later listeners replacing earlier ones.
     */
    private void setLayout() {
        TextView titleNav = (TextView) v.findViewById(R.id.title);
        titleNav.setText(title);
        ImageView imageTV = (ImageView) v.findViewById(R.id.image);
        // Records whether a real image name was present. True lets a tap open the zoom screen;
        // false, the thumbnail fallback, makes a tap open url instead. Example: imageLink "null"
        // and thumbnail "t.jpg" give imageLink "t.jpg" and a tap that opens url.
        boolean listenerNewsDetail = true;
        if (imageLink == null || imageLink.equals("null")) {
            imageLink = thumbnail;
            listenerNewsDetail = false;
        }

        if (imageLink != null) {
            File file = new File(activity.getFilesDir(), imageLink);
            if (file.exists()) {
                imageLoader.displayImage("file://" + file.getPath(), imageTV, options);
                imageTV.setVisibility(View.VISIBLE);
            } else {
                imageTV.setImageResource(R.drawable.ic_launcher);
                imageTV.setVisibility(View.GONE);
            }
        } else {
            imageTV.setImageResource(R.drawable.ic_launcher);
            imageTV.setVisibility(View.GONE);
        }

        if (listenerNewsDetail) {
            if (imageLink != null) {
                imageTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {

                            Bundle bundle = new Bundle();
                            // The zoom screen gets the same relative file name, not a full path.
                            bundle.putString("fileLink", imageLink);
                            bundle.putString("titleBar", theme);

                            Intent intent = new Intent(getActivity(), ImageZoomDetailActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // Applies the custom slide animation right after the zoom activity is
                            // started.
                            getActivity().overridePendingTransition(R.anim.slide_out_right, R.anim.close_main);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } else {
            imageTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // When url is null, Uri.parse throws, and like a missing viewer app the
                        // exception is only printed.
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        TextView subtitleTV = (TextView) v.findViewById(R.id.subtitle);
        // Hidden when null, empty, or containing "null" anywhere, so a subtitle like "null km" is
        // hidden too.
        if (subtitle == null || subtitle.equals("null") || subtitle.equalsIgnoreCase("") || subtitle.contains("null")) {
            subtitleTV.setVisibility(View.GONE);
        } else {
            subtitleTV.setText(subtitle);
        }

        TextView descriptionTV = (TextView) v.findViewById(R.id.description);

        // Unlike the subtitle, an empty description stays visible; only null or text containing
        // "null" hides it.
        if (description == null || description.equals("null") || description.contains("null")) {
            descriptionTV.setVisibility(View.GONE);
        } else {
            descriptionTV.setText(description);
            descriptionTV.setVisibility(View.VISIBLE);
        }

        // All three option rows follow one rule: hidden when null, empty or containing "null",
        // otherwise shown with their text.
        TextView option_1_view = (TextView) v.findViewById(R.id.option_1);
        if (option_1 == null || option_1.equals("") || option_1.contains("null")) {
            option_1_view.setVisibility(View.GONE);
        } else {
            option_1_view.setVisibility(View.VISIBLE);
            option_1_view.setText(option_1);
        }
        TextView option_2_view = (TextView) v.findViewById(R.id.option_2);
        if (option_2 == null || option_2.equals("") || option_2.contains("null")) {
            option_2_view.setVisibility(View.GONE);
        } else {
            option_2_view.setVisibility(View.VISIBLE);
            option_2_view.setText(option_2);
        }
        TextView option_3_view = (TextView) v.findViewById(R.id.option_3);
        if (option_3 == null || option_3.equals("") || option_3.contains("null")) {
            option_3_view.setVisibility(View.GONE);
        } else {
            option_3_view.setVisibility(View.VISIBLE);
            option_3_view.setText(option_3);
        }

        // Exact, case-sensitive match, unlike the case-insensitive theme checks in getMyInfoImage.
        if (theme.equals(getString(R.string.menu_directorio))) {
            descriptionTV.setGravity(Gravity.CENTER);
            option_3_view.setGravity(Gravity.CENTER);
        }
        View pdfBT = v.findViewById(R.id.pdf_button);
        // option_4 is opened as a link by the PDF button; only the exact text "null" is rejected,
        // not text that merely contains it.
        if (option_4 == null || option_4.equals("") || option_4.equals("null")) {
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
        ImageView share = (ImageView) v.findViewById(R.id.share_button);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares at once only when the check passes; otherwise sharing happens in
                // onRequestPermissionsResult after a granted STORAGE_PERMISSIONS request.
                if (Utils.checkStoragePermissions(DetailFragment.this)) {
                    shareImage();
                }
            }
        });
        share.setVisibility(View.VISIBLE);

        // With no url the open-in-browser control keeps its layout default; otherwise it is shown
        // and loads url inside the app as a WebviewSimple fragment through
        // MainActivity.performTransaction.
        if (url == null || url.equals("null") || url.equals("")) {

        } else {
            ImageView openInBrowser = ((ImageView) v.findViewById(R.id.openInBrowser));
            openInBrowser.setVisibility(View.VISIBLE);
            openInBrowser.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    WebviewSimple webview = new WebviewSimple();
                    Bundle b = new Bundle();
                    b.putString("INFO_THEME", title);
                    b.putString("URL", url);
                    webview.setArguments(b);
                    ((MainActivity) getActivity()).performTransaction(webview);
                }
            });
        }
    }

    /**
     * Only the last setType call counts: the type is "text/plain", or "image/jpeg" when the image
     * file is attached.
     */
    private void shareImage() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + title);
            intent.setType("message/rfc822");
            intent.setType("text/plain");
            // The text body is the title, a blank line, then the description.
            intent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + description);
            try {

                // The attachment is optional: any failure while decoding or inserting is absorbed
                // by the inner catch, and the text-only intent is still sent.
                if (imageLink != null && !imageLink.equals("null")) {
                    File file = new File(getActivity().getFilesDir(), imageLink);
                    if (file.exists()) {

                        if (bitmap != null) {
                            // Frees the previous share's pixels before replacing the reference.
                            bitmap.recycle();
                        }
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                        Utils.fixMediaDir();
                        // Copies the bitmap into the shared media store and attaches the returned
                        // content URI; a null return makes Uri.parse throw, which the inner catch
                        // absorbs.
                        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "title", null);
                        Uri screenshotUri = Uri.parse(path);
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        intent.setType("image/jpeg");
                    }
                }
            } catch (Exception ex) {
            }

            // The chooser lets the user pick the target app for the text, with or without the
            // image.
            startActivity(Intent.createChooser(intent, getString(R.string.info_share_chooser)));

        } catch (ActivityNotFoundException ex) {
            try {
                // No app can take the intent; a short toast says so, with the error dialog as a
                // backup if the toast fails.
                Toast.makeText(getActivity(), getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
            }
        } catch (Exception ex) {
            try {
                // Any other failure shows the generic error dialog, and the nested catch only
                // tries the same dialog once more.
                Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
            } catch (Exception e) {
                Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Shares only for the STORAGE_PERMISSIONS request code and results that
        // Utils.checkGrantedPermissions accepts.
        if (requestCode == Utils.STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage();
        } else {
            // Any other request code or a denial shows the storage toast and calls
            // Utils.startInstalledAppDetailsActivity.
            Toast.makeText(getActivity(), getString(R.string.storage_permission), Toast.LENGTH_LONG).show();
            Utils.startInstalledAppDetailsActivity(getActivity());
        }
    }
}
