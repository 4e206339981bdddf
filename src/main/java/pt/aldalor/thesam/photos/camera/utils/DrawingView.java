package pt.aldalor.thesam.photos.camera.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay over the camera preview that draws the square of the last tap-to-focus.
 */
public class DrawingView extends View {

    private boolean haveTouch = false;
    private Rect touchArea;
    private final Paint paint = new Paint();

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows (true) or hides (false) the focus square; the caller invalidates the view.
     */
    public void setHaveTouch(boolean touch, Rect area) {
        haveTouch = touch;
        touchArea = area;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (haveTouch && touchArea != null) {
            canvas.drawRect(touchArea, paint);
        }
    }
}
