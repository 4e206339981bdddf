/*
 * Shows an image file from the app files directory, decoded at a sample size chosen for the
 * screen, and lets the user pinch to zoom and drag to pan. The image starts in FIT_CENTER, and the
 * first touch copies that fitted placement into the shared matrix and records its scale as
 * fitScale. After that, the pinch listener and the one-finger drag both change the same matrix and
 * then call applyMatrix, which shifts it so the image stays centred or edge to edge.
 */
package pt.aldalor.thesam.zcustoms;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;

import pt.aldalor.thesam.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows one image full screen: pinch to zoom (up to MAX_ZOOM times the fitted size), drag to pan.
 * Extras: "fileLink" (file name in the app files directory) and "titleBar" (bar title).
 */
public class ImageZoomDetailActivity extends Activity {

    /**
     * A multiple of fitScale, not of the bitmap's own size.
     */
    private static final float MAX_ZOOM = 5f;

    private ImageView image;
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zero until the first touch, and the touch listener sets it before it passes any event to the
     * scale detector, so onScale never clamps against an unset value.
     */
    private float fitScale;
    /**
     * Pointer position of the previous event; each drag step moves the image by the difference.
     */
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_zoom_detail);

        Bundle extras = getIntent().getExtras();
        String fileLink = extras.getString("fileLink");
        Utils.navigationBar(this, extras.getString("titleBar"));

        image = findViewById(R.id.image_zoom);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (fileLink != null) {
            File file = new File(getFilesDir(), fileLink);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the bounds into options, so the sample size can be chosen
            // from the image and screen sizes before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = Utils.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
            options.inJustDecodeBounds = false;
            image.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
        }

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                // Clamps the step so the resulting scale stays between fitScale and MAX_ZOOM times
                // it. With fitScale 0.5, scale 2.4 and a pinch factor of 1.2, the upper limit is 5
                // × 0.5 / 2.4 ≈ 1.042, so the factor becomes 1.042 and the scale lands on 2.5.
                float factor = Math.max(fitScale / scale, Math.min(detector.getScaleFactor(), MAX_ZOOM * fitScale / scale));
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });

        image.setOnTouchListener((view, event) -> {
            if (image.getDrawable() == null) {
                return false;
            }
            // The first touch takes over the fitted placement, which becomes the smallest zoom.
            if (image.getScaleType() != ImageView.ScaleType.MATRIX) {
                matrix.set(image.getImageMatrix());
                image.setScaleType(ImageView.ScaleType.MATRIX);
                fitScale = currentScale();
            }
            // The detector sees every event first, so isInProgress below already reflects this
            // event.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        applyMatrix();
                    }
                    // Updated even during a pinch, so the first drag step after it does not jump.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Panning goes on with the finger that stays down.
                    int stays = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(stays);
                    lastY = event.getY(stays);
                    break;
            }
            return true;
        });
    }

    /**
     * The matrix only ever gets uniform scales and translations, so the x scale alone is the zoom.
     */
    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the image on screen: centred on an axis where it is smaller than the view, edge to
     * edge where it is larger.
     */
    private void applyMatrix() {
        RectF bounds = new RectF(0, 0, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());
        matrix.mapRect(bounds);
        float dx = shift(bounds.left, bounds.right, image.getWidth());
        float dy = shift(bounds.top, bounds.bottom, image.getHeight());
        matrix.postTranslate(dx, dy);
        image.setImageMatrix(matrix);
    }

    /**
     * Returns the translation along one axis. A view 1000 wide and an image at 200..700 gives
     * (1000 − 500) / 2 − 200 = 50, centring it at 250..750. An image at −700..800 gives 1000 − 800
     * = 200, closing the gap at the right edge.
     */
    private static float shift(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
