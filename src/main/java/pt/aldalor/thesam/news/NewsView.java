/*
 * Shows one news item in a fragment: onCreateView reads the item's fields from the fragment
 * arguments, and setLayout fills the title, image, subtitle, description, date, share button and
 * browser button from those fields. When no image link was passed and the device is online,
 * getMyNew asks the back office for the item, and its listener may call setLayout again with
 * fields read from the local database. A progress dialog opened in onCreateView stays up until
 * setLayout dismisses it. The shared image loader is initialized here and torn down in onDestroy,
 * and setLayout initializes it again if needed.
 */
package pt.aldalor.thesam.news;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemNew;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class NewsView extends Fragment {
    private BDHelper db;
    private BackOffice BO;
    private ProgressDialog progress;
    /**
     * Item fields as received in the arguments; getMyNew may overwrite title, subtitle,
     * description, url and imageLink, and setLayout may replace imageLink with thumbnail.
     */
    private String title, subtitle, description, date, id, url, imageLink, thumbnail;
    private View v;
    /**
     * Bitmap decoded by shareImage for the media store; it is recycled before each new decode and
     * again in onDestroy.
     */
    private Bitmap bitmap;
    private ImageLoader imageLoader;
    protected DisplayImageOptions options;

    public NewsView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container nothing is built, and none of the fields below are set.
        if (container == null) {
            return null;
        }
        v = inflater.inflate(R.layout.detail_view, container, false);

        // Shown before any data work; setLayout dismisses it once the views are filled, and the
        // error branch of getMyNew dismisses it as well.
        progress = new ProgressDialog(getActivity());
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        progress.setContentView(R.layout.wait);
        //------------------------------------------------------------------------------------------
        /** Initialize image loader service **/
        imageLoader = ImageLoader.getInstance();
        // onDestroy destroys this process-wide singleton, so each new fragment initializes it
        // again here.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        //------------------------------------------------------------------------------------------
        /** Get detail info **/
        Bundle bundle = this.getArguments();
        // The fragment must be created with arguments; a key missing from them yields null, which
        // the later checks treat like the text "null".
        id = bundle.getString("id");
        title = bundle.getString("title");
        subtitle = bundle.getString("subtitle");
        description = bundle.getString("description");
        url = bundle.getString("url");
        imageLink = bundle.getString("imageLink");
        thumbnail = bundle.getString("thumbnail");
        date = bundle.getString("date");
        // An image link that is null, the text "null" or empty means the item came without its
        // image, so it is fetched when online; offline, the views are filled with what was passed,
        // and setLayout then runs a second time in the url branch below.
        if (imageLink == null || imageLink.equals("null") || imageLink.equals("")) {
            if (Utils.isOnline(getActivity())) {
                getMyNew();
            } else {
                setLayout();
            }
        } else {
            v.findViewById(R.id.share_button).setVisibility(View.VISIBLE);
        }
        // Both branches call setLayout, so the views are always filled once here; only the browser
        // button's visibility depends on having a url.
        if (url == null || url.equals("null") || url.equals("")) {
            v.findViewById(R.id.openInBrowser).setVisibility(View.GONE);
            setLayout();
        } else {
            v.findViewById(R.id.openInBrowser).setVisibility(View.VISIBLE);
            setLayout();
        }
        //------------------------------------------------------------------------------------------
        /** Initializing Navigation Bar **/
        Utils.navigationBar(v, getString(R.string.menu_noticias), getActivity());
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the share bitmap; after recycle it must not be drawn again.
        if (bitmap != null) {
            bitmap.recycle();
        }
        // Clearing and destroying the shared loader also empties its memory and disc caches for
        // every other user of it; setLayout and the messaging service check isInited before using
        // it again.
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
            System.gc();
        }
    }

    /**
     * The back office answers later, so the listener checks isAdded before touching the fragment
     * in case it was detached in the meantime.
     */
    private void getMyNew() {
        /** Get back office from App singleton **/
        BO = App.getInstance().getBO();
        //------------------------------------------------------------------------------------------
        BO.getNewById(id, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // On a null response the item is read from the local database by id, its fields
                // replace those from the arguments, and setLayout fills the views again.
                if (response == null) {
                    if (NewsView.this.isAdded()) {
                        db = BDHelper.getHelper();
                        ItemNew item = db.getNewsById(id);
                        title = item.getTitle();
                        subtitle = item.getSubtitle();
                        description = item.getDescription();
                        url = item.getUrl();
                        imageLink = item.getImagelink();
                        setLayout();
                    }
                } else {
                    // The string "error" dismisses the wait dialog, shows the error dialog and
                    // fills the views with the argument values; any other non-null response
                    // changes nothing here.
                    if (response.equals("error")) {
                        if (progress != null) progress.dismiss();
                        if (NewsView.this.isAdded()) {
                            Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
                            setLayout();
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills every view from the current fields and wires the three click targets; it can run more
     * than once for the same view, each time replacing the listeners and dismissing the wait
     * dialog.
     */
    private void setLayout() {
        boolean listenerNewsDetail = true;
        /** Set Title **/
        TextView titleNav = (TextView) v.findViewById(R.id.title);
        titleNav.setText(title);
        /** Set image **/
        ImageView imageTV = (ImageView) v.findViewById(android.support.design.R.id.image);
        // Without a full image the thumbnail is shown instead, and tapping it opens the item's url
        // rather than the zoom screen; an empty string is kept as it is.
        if (imageLink == null) {
            imageLink = thumbnail;
            listenerNewsDetail = false;
        } else if (imageLink.equals("null")) {
            imageLink = thumbnail;
            listenerNewsDetail = false;
        }
        try {
            // Image names are relative to the app's private files directory; a missing file leaves
            // the view unchanged, and a null name (no image and no thumbnail) makes the File
            // constructor throw, which the empty catch absorbs.
            File file = new File(getActivity().getFilesDir(), imageLink);
            if (file.exists()) {
                if (!imageLoader.isInited()) {
                    imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
                }
                imageLoader.displayImage("file://" + file.getPath(), imageTV, options);
            }
        } catch (Exception ignored) {
        }
        // The zoom activity receives the file name, not a full path, under fileLink.
        if (listenerNewsDetail) {
            imageTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timber.w("OnclickListener imageTv");
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("fileLink", imageLink);
                        bundle.putString("titleBar", getString(R.string.menu_noticias));
                        Intent intent = new Intent(getActivity(), ImageZoomDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            imageTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent in = new Intent(Intent.ACTION_VIEW);
                        in.setData(Uri.parse(url));
                        startActivity(in);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        /** Set subtitle **/
        TextView subtitleTV = (TextView) v.findViewById(R.id.subtitle);
        if (subtitle == null || subtitle.equals("null")) {
            subtitleTV.setVisibility(View.GONE);
        } else {
            subtitleTV.setText(subtitle);
        }
        /** Set description **/
        TextView descriptionTV = (TextView) v.findViewById(R.id.description);
        if (description == null || description.equals("null")) {
            descriptionTV.setText(getString(R.string.semDescricaoDisponivel));
        } else {
            descriptionTV.setText(description);
            Linkify.addLinks(descriptionTV, Linkify.WEB_URLS);
            descriptionTV.setLinkTextColor(getResources().getColor(R.color.apptheme_color));
        }
        /** Set date **/
        TextView publicationDate = (TextView) v.findViewById(R.id.date);
        // The date string must have at least 16 characters: characters 0 to 9 and 11 to 15 are
        // shown, so a value shaped like yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd | HH:mm, with the
        // separator at index 10 dropped.
        publicationDate.setText("Data de publicação: " + date.substring(0, 10) + " | " + date.substring(11, 16));
        ImageView share = (ImageView) v.findViewById(R.id.share_button);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares at once when storage permission is already held; otherwise the result
                // arrives in onRequestPermissionsResult, which calls shareImage when the
                // permission is granted.
                if (Utils.checkStoragePermissions(NewsView.this)) {
                    shareImage();
                }
            }
        });
        share.setVisibility(View.VISIBLE);
        //------------------------------------------------------------------------------------------
        /** Set on click url **/
        ImageView shareLink = (ImageView) v.findViewById(R.id.openInBrowser);
        shareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse(url));
                    startActivity(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //------------------------------------------------------------------------------------------
        // Close wait dialog
        progress.dismiss();
    }

    /**
     * Builds a send intent with the app name, title and description as text; each setType call
     * replaces the one before, so the type is plain/text unless an image link is set, and then it
     * is image/jpeg even when the file is missing.
     */
    private void shareImage() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + title);
        sharingIntent.setType("message/rfc822");
        sharingIntent.setType("plain/text");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n" + title + "\n\n" + description);

        if (imageLink != null && !imageLink.equals("null")) {
            File file = new File(getActivity().getFilesDir(), imageLink);
            if (file.exists()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                // The stored image is decoded and copied into the shared media store, and the
                // content Uri it returns is attached as the stream; a null result from insertImage
                // leaves the share as text only.
                bitmap = BitmapFactory.decodeFile(file.getPath());
                Utils.fixMediaDir();

                String pathofBmp = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "title", null);

                if (pathofBmp != null) {
                    Uri screenshotUri = Uri.parse(pathofBmp);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                }
            }
            sharingIntent.setType("image/jpeg");
        }
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.info_share_chooser)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Any other request code, or a denial, shows the toast and opens the app's settings screen.
        if (requestCode == Utils.STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage();
        } else {
            Toast.makeText(getActivity(), getString(R.string.storage_permission), Toast.LENGTH_LONG).show();
            Utils.startInstalledAppDetailsActivity(getActivity());
        }
    }
}
