package pt.aldalor.thesam.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;

import pt.aldalor.thesam.zcustoms.Utils;

/**
 * Bitmap helpers for the map markers: sizes in dp, fit, grey and round pictures.
 */
public class MapUtils {
    private final Context context;

    public MapUtils(Context context) {
        this.context = context;
    }

    public int dpToPx(int dp) {
        return Utils.dpToPx(context, dp);
    }

    /**
     * Scales the bitmap to fit inside width x height keeping its aspect ratio. A null bitmap (a
     * failed decode) gives null.
     */
    public Bitmap resizeBitmapFit(Bitmap bitmap, int width, int height) {
        if (bitmap == null)
            return null;

        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public Bitmap toGrayScale(Bitmap bitmap) {
        Bitmap grey = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(grey).drawBitmap(bitmap, 0, 0, paint);
        return grey;
    }

    /**
     * The centre square of the bitmap cut to a circle; outside the circle is transparent.
     */
    public Bitmap getRoundedBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return rounded;
    }
}
