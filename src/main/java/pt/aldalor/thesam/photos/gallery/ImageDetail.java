/*
 * Shows one stored item's image and texts in a fragment, and lets the user share the image through
 * Facebook, email or Google+ or keep it in the gallery. The item is read from the database by the
 * "ITEM_ID" argument. When it has no image link, the full image is first fetched from the back
 * office if the device is online. The local image file is decoded to a bitmap on demand and
 * inserted into MediaStore to get a content Uri for sharing. A stored gallery path marks the image
 * as kept; otherwise onDestroyView deletes the inserted entry. Each button first checks storage
 * permissions and, once granted, is resumed through its request code.
 */
package pt.aldalor.thesam.photos.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

/**
 * Fragment para mostrar detalhes de uma imagem.
 */
public class ImageDetail extends Fragment {
  /**
   * Shared loader instance, initialised with the default configuration in onCreateView only when
   * no one has done so yet.
   */
  protected ImageLoader imageLoader = ImageLoader.getInstance();
  private Activity activity;
  private ImageView image;
  private DisplayImageOptions options;
  /**
   * Bitmap da imagem.
   */
  private Bitmap imageBitmap;
  /**
   * ficheiro da imagem.
   */
  private File imageFile;
  /**
   * MediaStore Uri of the image, taken from the item's stored gallery path or created by
   * getImageUri; checkIfImageUriExists sets it back to null when the query returns no row.
   */
  private Uri imageUri;
  private ProgressDialog progress;

  private String theme;
  private View v;
  /**
   * Item read from the database for "ITEM_ID", replaced after a successful back-office refresh;
   * stays null when no id was passed.
   */
  private ItemInfo currentItem;

  @Override public View onCreateView(LayoutInflater inflater,
                                     ViewGroup container,
                                     Bundle savedInstanceState) {
    v = inflater.inflate(R.layout.image_detail, container, false);
    activity = getActivity();

    // Arguments must be set, since they are read without a null check.
    theme = getArguments().getString("INFO_THEME");
    Utils.navigationBar(v, theme, activity);

    BDHelper db = BDHelper.getHelper();
    if (!imageLoader.isInited()) {
      imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
    }
    // Both an empty uri and a failed load show ic_empty; RGB_565 keeps the bitmap at 2 bytes per
    // pixel, and images fade in over 300 ms.
    options = new DisplayImageOptions.Builder().showImageForEmptyUri(
        R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_empty)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new FadeInBitmapDisplayer(300))

        .build();

    String itemID = getArguments().getString("ITEM_ID", null);

   image = (ImageView) v.findViewById(R.id.image);

    if (itemID != null) {
      currentItem = db.getInfoById(itemID);


      String imageDetail = currentItem.getImageLink();
      // The literal text "null" counts as a missing link, like null and "". A missing link fetches
      // the full image when online and falls back to the thumbnail offline.
      if (imageDetail == null || imageDetail.equals("null") ||
              imageDetail.equals("")) {
        if (Utils.isOnline(getActivity())) {
          getImageFull();
        } else {
          setLayout(currentItem.getThumbnail());
        }
      } else {
        setLayout(currentItem.getImageLink());
      }
    } else {
      // Without an item id there is nothing to show, so the screen is left at once, as soon as the
      // transaction that is adding it has finished.
      v.post(() -> activity.onBackPressed());
    }

    return v;

  }

  /**
   * imagePath is relative to the app's files directory. Runs from onCreateView and again from the
   * getImageFull callback, so views and button listeners are set afresh each time.
   */
  private void setLayout(String imagePath) {

    TextView subcategoryT = (TextView) v.findViewById(R.id.subcategory);
    Utils.setBoldText(subcategoryT);
    subcategoryT.setText(currentItem.getTitle());

    // A stored gallery path whose entry or file is gone is cleared and saved, so the item no
    // longer counts as kept and later screens insert a new entry.
    if (currentItem.getPathToGallery() != null) {
      imageUri = Uri.parse(currentItem.getPathToGallery());
      if (!checkIfImageUriExists()) {
        BDHelper bdHelper = BDHelper.getHelper();
        currentItem.setPathToGallery(null);
        bdHelper.createOrUpdateItemInfo(currentItem);
      }
    }

    try {
      // Without a path there is no file to share or save, so the social bar is hidden and
      // imageFile stays null.
      if (imagePath != null) {
        imageFile =
                new File(activity.getFilesDir(), imagePath);
        // Loads asynchronously; a missing or unreadable file ends as ic_empty through the options
        // above.
        imageLoader.displayImage("file://" + imageFile.getPath(), image,
                options);
      }else{
      v.findViewById(R.id.socialBar).setVisibility(View.GONE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    String description = currentItem.getDescription();
    String url = currentItem.getUrl();
    String option_1 = currentItem.getOption_1();
    String option_2 = currentItem.getOption_2();
    String option_3 = currentItem.getOption_3();

    TextView descriptionTV = (TextView) v.findViewById(R.id.description);
    // Hidden when null or when the text contains "null" anywhere, which also covers the exact
    // string "null"; an empty description still shows, as an empty view.
    if (description != null && !description.equals("null")&& !description.contains("null")) {
      descriptionTV.setText(description);
      descriptionTV.setVisibility(View.VISIBLE);
    } else {
      descriptionTV.setVisibility(View.GONE);
    }

    TextView option_1_view = (TextView) v.findViewById(R.id.option_1);
    // The three options and the link use one rule: hidden when null, empty or containing "null".
    if (option_1 != null && !option_1.equals("")&& !option_1.contains("null")) {
      option_1_view.setVisibility(View.VISIBLE);
      option_1_view.setText(option_1);
    } else {
      option_1_view.setVisibility(View.GONE);
    }

    TextView option_2_view = (TextView) v.findViewById(R.id.option_2);
    if (option_2 != null && !option_2.equals("")&& !option_2.contains("null")) {
      option_2_view.setVisibility(View.VISIBLE);
      option_2_view.setText(option_2);
    } else {
      option_2_view.setVisibility(View.GONE);
    }

    TextView option_3_view = (TextView) v.findViewById(R.id.option_3);
    if (option_3 != null && !option_3.equals("")&& !option_3.contains("null")) {
      option_3_view.setVisibility(View.VISIBLE);
      option_3_view.setText(option_3);
    } else {
      option_3_view.setVisibility(View.GONE);
    }

    TextView link_view = (TextView) v.findViewById(R.id.link);
    if (url != null && !url.equals("")&& !url.contains("null")) {
      link_view.setVisibility(View.VISIBLE);
      link_view.setText(url);
    } else {
      link_view.setVisibility(View.GONE);
    }

    buttonsClick(v);
  }

  /**
   * Shows a wait dialog that cannot be cancelled, then asks the back office for the item; the
   * dialog is dismissed in the callback.
   */
  private void getImageFull() {

    progress = new ProgressDialog(getActivity());
    progress.setIndeterminate(true);
    progress.setCancelable(false);

    progress.show();

    progress.setContentView(R.layout.wait);
    BackOffice BO = App.getInstance().getBO();

    // The response is untyped and compared with the string "error" to choose the thumbnail
    // fallback.
    BO.getEventInfoById(currentItem.getId(), new Response.Listener() {
      @Override public void onResponse(Object response) {

        if (progress != null) {
          progress.dismiss();
        }
        // A null response means the item was refreshed in the database, so it is read again, new
        // image link included, and kept as the current item. Any other response only dismisses the
        // dialog.
        if (response == null) {
          BDHelper bd = BDHelper.getHelper();
          currentItem = bd.getInfoById(currentItem.getId());
          // The refreshed link may still be missing, in which case setLayout hides the social bar.
          setLayout(currentItem.getImageLink());

        } else if (response.equals("error")) {
          setLayout(currentItem.getThumbnail());
        }
      }
    });
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // A MediaStore entry created only for sharing is removed here unless downloadToGallery stored
    // its path. A screen opened without an item has nothing to remove.
    if (currentItem != null && currentItem.getPathToGallery() == null) {
      // Only used to log whether any row was removed.
      int deletedNum = 0;
      if (checkIfImageUriExists()) {
        deletedNum = activity.getContentResolver()
            .delete(imageUri, null, null);
      }
      Log.e("ImageDetail",
          "Não guardei na galeria, portanto vou apagar o ficheiro: "
              + (deletedNum > 0));
    }
  }

  /**
   * A click runs its action at once when both storage permissions are held. Otherwise the missing
   * ones are requested with codes 12 to 15, and onRequestPermissionsResult runs the action after
   * they are granted.
   */
  private void buttonsClick(View v) {

    ImageView shareFacebook =
        (ImageView) v.findViewById(R.id.button_share_facebook);
    shareFacebook.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (checkStoragePermissions(12)) {
          shareWithFacebook();
        }
      }
    });
    ImageView shareEmail = (ImageView) v.findViewById(R.id.button_share_email);
    shareEmail.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (checkStoragePermissions(13)) {
          shareWithEmail();
        }
      }
    });
    ImageView shareGooglePlus =
        (ImageView) v.findViewById(R.id.button_share_google);
    shareGooglePlus.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (checkStoragePermissions(14)) {
          shareWithGooglePlus();
        }
      }
    });

    ImageView download = (ImageView) v.findViewById(R.id.button_download);
    download.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (checkStoragePermissions(15)) {
          downloadToGallery();
        }
      }
    });
  }

  /**
   * When the Facebook share dialog cannot show photo content, only a toast is shown.
   */
  private void shareWithFacebook() {
    ShareDialog shareDialog = new ShareDialog(getActivity());
    if (ShareDialog.canShow(SharePhotoContent.class)) {
      // Needs imageFile, which setLayout only sets when it had an image path.
      Bitmap image = getImageBitmap();

      SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
      SharePhotoContent content =
          new SharePhotoContent.Builder().addPhoto(photo).build();

      shareDialog.show(content);
    } else {

      Toast.makeText(getActivity(),
          "Não tem a aplicação necessária para utilizar esta opção.",
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The intent is limited to one package, so a device without it throws ActivityNotFoundException,
   * which is caught and turned into a toast.
   */
  private void shareWithGooglePlus() {
    try {
      Uri screenshotUri = getImageUri();
      if (screenshotUri == null) {
        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        return;
      }
      Log.e("ImageDetail", screenshotUri.toString());

      Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
          .setText(getString(R.string.app_name))
          .setType("image/png")
          .setStream(screenshotUri)
          .getIntent()
          .setPackage("com.google.android.apps.plus");
      startActivity(shareIntent);
    } catch (ActivityNotFoundException ex) {
      ex.printStackTrace();

      Toast.makeText(getActivity(),
          "Não tem a aplicação necessária para utilizar esta opção.",
          Toast.LENGTH_SHORT).show();
    }
  }

  private void shareWithEmail() {
    try {
      Intent i = new Intent(Intent.ACTION_SENDTO);
      i.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
      i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
      i.setType("plain/text");

      i.setType("image/png");

      i.setData(Uri.parse("mailto:"));
      // May insert a new MediaStore entry; null means the bitmap could not be read or inserted.
      Uri screenshotUri = getImageUri();
      if (screenshotUri == null) {
        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        return;
      }
      Log.e("ImageDetail", screenshotUri.toString() + " path " + imageFile.getPath()
              );
      i.putExtra(Intent.EXTRA_STREAM, screenshotUri);

      startActivity(Intent.createChooser(i, "Enviar por..."));
    } catch (ActivityNotFoundException ex) {
      ex.printStackTrace();
      Toast.makeText(getActivity(),
          "Não tem a aplicação necessária para utilizar esta opção.",
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Storing the Uri string as the gallery path is what keeps the entry: onDestroyView only deletes
   * entries of items without a path.
   */
  private void downloadToGallery() {
    try {
      Uri uri = getImageUri();
      if (uri == null) {
        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        return;
      }
      String path = String.valueOf(uri);
      Log.e("ImageDetail", "Path " + path);
      BDHelper bdHelper = BDHelper.getHelper();
      currentItem.setPathToGallery(path);
      bdHelper.createOrUpdateItemInfo(currentItem);
      Toast.makeText(activity, "Imagem guardada com sucesso.",
          Toast.LENGTH_LONG).show();
    } catch (ActivityNotFoundException ex) {
      ex.printStackTrace();

      Toast.makeText(getActivity(),
          "Não tem a aplicação necessária para utilizar esta opção.",
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Obtem o bitmap da imagem caso ainda não exista
   * vai buscar o arquivo.
   *
   * @return Bitmap da imagem.
   */
  private Bitmap getImageBitmap() {
    // The decoded bitmap is cached for later shares. A null result from decodeFile is not cached,
    // so the next call tries the file again.
    if (imageBitmap != null) {
      return imageBitmap;
    }
    imageBitmap = BitmapFactory.decodeFile(imageFile.getPath());

    return imageBitmap;
  }

  public Uri getImageUri() {
    // Reuses an existing gallery entry. Otherwise the bitmap is inserted into MediaStore, creating
    // a new gallery image on each call while none exists. Null when the local file is missing or
    // cannot be decoded, so that nothing could be inserted.
    if (checkIfImageUriExists()) {
      return imageUri;
    }
    Bitmap bitmap = getImageBitmap();

    // insertImage returns the new entry's Uri as a string, or null when the insert fails; the
    // title is the app name.
    String path = MediaStore.Images.Media.insertImage(
        activity.getContentResolver(), bitmap,
        getString(R.string.app_name), null);

    imageUri = path != null ? Uri.parse(path) : null;
    return imageUri;
  }

  /**
   * True only when the query finds a row and the file at its DATA path exists on disk. With a null
   * cursor or no row, imageUri is reset to null. A row whose file is gone returns false but keeps
   * imageUri.
   */
  public boolean checkIfImageUriExists() {
    if (imageUri != null) {
      ContentResolver cr = activity.getContentResolver();
      String[] projection = { MediaStore.Images.Media.DATA };
      Cursor cur = cr.query(imageUri, projection, null, null, null);

      if (cur != null) {
        try {
          if (cur.moveToFirst()) {
            String filePath = cur.getString(0);
            return new File(filePath).exists();
          }
        } finally {
          if (cur != null) {
            cur.close();
          }
        }
      }
      imageUri = null;
    }
    return false;
  }

  /**
   * Returns true when both permissions are already held. Otherwise requests the missing ones under
   * the caller's code and returns false, and the answer arrives in onRequestPermissionsResult.
   */
  private boolean checkStoragePermissions(int permissionValue) {
    int writeExternalPermission = ContextCompat.checkSelfPermission(
        getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int readExternalPermission = ContextCompat.checkSelfPermission(
        getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
    String[] requestArray;
    List<String> requests = new ArrayList<>();
    // Only the missing permissions are requested.
    if (writeExternalPermission == PackageManager.PERMISSION_DENIED) {
      requests.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    if (readExternalPermission == PackageManager.PERMISSION_DENIED) {
      requests.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    if (requests.size() > 0) {
      String[] requestsArray = new String[requests.size()];
      requestArray = requests.toArray(requestsArray);
      requestPermissions(requestArray, permissionValue);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    Timber.e("requestCode " + requestCode);
    // When Utils.checkGrantedPermissions accepts the results, the request code picks the action
    // that asked for permission. Codes other than 12 to 15 do nothing, and a refusal only shows a
    // toast.
    if (grantResults != null && Utils.checkGrantedPermissions(grantResults)) {
      switch (requestCode) {
        case 12:
          shareWithFacebook();
          break;
        case 13:
          shareWithEmail();
          break;
        case 14:

          shareWithGooglePlus();
          break;
        case 15:
          downloadToGallery();
          break;
      }
    } else {
      Toast.makeText(getActivity(),
              getString(R.string.acess_denied),
              Toast.LENGTH_SHORT).show();
    }
  }
}
