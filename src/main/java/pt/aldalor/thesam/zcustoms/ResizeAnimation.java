/*
 * Animates a view's layout height by setting it each frame to a linear step between two values and
 * asking for a new layout.
 */
package pt.aldalor.thesam.zcustoms;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from one value to another (set with setParams).
 */
public class ResizeAnimation extends Animation {
    private final View view;
    private int fromHeight;
    private int toHeight;

    public ResizeAnimation(View view) {
        this.view = view;
    }

    public void setParams(int fromHeight, int toHeight) {
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Going from 100 to 300 at time 0.25 gives 150, and the cast truncates fractions. Both
        // heights are 0 until setParams is called.
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
