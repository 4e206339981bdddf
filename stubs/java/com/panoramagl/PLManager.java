// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): shows the activity's
// layout and keeps the panorama and the viewer settings it is given; it renders nothing. A touch
// with the reset number of fingers resets the view, as the real viewer does.
package com.panoramagl;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import com.panoramagl.loaders.PLILoader;
import com.panoramagl.transitions.PLTransitionBlend;

public class PLManager {

    private final Context context;
    private PLIPanorama panorama;
    private PLILoader loader;
    private boolean locked;
    private boolean resetEnabled;
    private int numberOfTouchesForReset;
    private boolean shakeResetEnabled;
    private float shakeThreshold;
    private boolean scrollingEnabled;
    private boolean inertiaEnabled;
    private boolean accelerometerEnabled;
    private boolean sensorialRotation;
    private boolean running;
    private int resets;

    public PLManager(Context context) {
        this.context = context;
    }

    public void setContentView(int layoutResID) {
        ((Activity) context).setContentView(layoutResID);
    }

    public void onCreate() {
    }

    public void onResume() {
        running = true;
    }

    public void onPause() {
        running = false;
    }

    public void onDestroy() {
        running = false;
        panorama = null;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void reset() {
        resets++;
    }

    public void startSensorialRotation() {
        sensorialRotation = true;
    }

    public void setResetEnabled(boolean resetEnabled) {
        this.resetEnabled = resetEnabled;
    }

    public void setNumberOfTouchesForReset(int numberOfTouchesForReset) {
        this.numberOfTouchesForReset = numberOfTouchesForReset;
    }

    public void setShakeResetEnabled(boolean shakeResetEnabled) {
        this.shakeResetEnabled = shakeResetEnabled;
    }

    public void setShakeThreshold(float shakeThreshold) {
        this.shakeThreshold = shakeThreshold;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public void setInertiaEnabled(boolean inertiaEnabled) {
        this.inertiaEnabled = inertiaEnabled;
    }

    public void setAccelerometerEnabled(boolean accelerometerEnabled) {
        this.accelerometerEnabled = accelerometerEnabled;
    }

    public void setPanorama(PLIPanorama panorama) {
        this.panorama = panorama;
    }

    public boolean load(PLILoader loader, boolean showProgressBar, PLTransitionBlend transition) {
        if (locked) {
            return false;
        }
        this.loader = loader;
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (locked || panorama == null) {
            return false;
        }
        if (resetEnabled && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                && event.getPointerCount() == numberOfTouchesForReset) {
            reset();
        }
        return true;
    }
}
