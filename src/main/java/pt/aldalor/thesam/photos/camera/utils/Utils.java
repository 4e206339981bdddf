package pt.aldalor.thesam.photos.camera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pt.aldalor.thesam.R;

import timber.log.Timber;

/**
 * Camera helpers: decoding the captured JPEG, the folder the photos taken are kept in, and sharing
 * one of them.
 */
public class Utils {

    public static final int MEDIA_TYPE_IMAGE = 1;

    public static Bitmap convertToBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The app's own pictures folder, created when missing; null when external storage is not
     * available.
     */
    public static File getPhotosDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            Timber.e("Pasta das fotos indisponível");
            return null;
        }
        return dir;
    }

    /**
     * A new, not yet existing JPEG file in the photos folder, named by the time taken. Null for a
     * type other than MEDIA_TYPE_IMAGE or without a photos folder.
     */
    public static File getOutputMediaFile(int type, Activity activity) {
        File dir = getPhotosDir(activity);
        if (type != MEDIA_TYPE_IMAGE || dir == null) {
            return null;
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        return file;
    }

    /**
     * Paths of the photos taken, newest first (the names start with the time taken).
     */
    public static ArrayList<String> getPhotos(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        File dir = getPhotosDir(context);
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            List<File> list = Arrays.asList(files);
            Collections.sort(list, Collections.reverseOrder());
            for (File f : list) {
                if (f.getName().endsWith(".jpg") && f.length() > 0) {
                    paths.add(f.getPath());
                }
            }
        }
        return paths;
    }

    /**
     * Copies the photo into the device's image store and offers it to the apps that take an image.
     */
    public static void sharePhoto(Activity activity, String path) {
        try {
            String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), path,
                    activity.getString(R.string.app_name), null);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.info_share_chooser)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.error_message), Toast.LENGTH_LONG).show();
        }
    }
}
