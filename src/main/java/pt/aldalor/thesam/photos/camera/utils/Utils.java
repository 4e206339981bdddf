package pt.aldalor.thesam.photos.camera.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Camera helpers: decoding the captured JPEG and the folder the photos taken are kept in.
 */
public class Utils {

    private static final int MEDIA_TYPE_IMAGE = 1;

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
}
