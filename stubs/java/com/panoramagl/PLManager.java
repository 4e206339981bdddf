// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): shows the activity's
// layout and keeps the panorama it is given and whether it is locked, which decide whether a load
// or a touch is taken. It renders nothing, so the viewer settings, the reset and the sensors have
// nothing to act on.
package com.panoramagl;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import com.panoramagl.loaders.PLILoader;
import com.panoramagl.transitions.PLTransitionBlend;

public class PLManager {

    private final Context context;
    private PLIPanorama panorama;
    private boolean locked;

    public PLManager(Context context) {
        this.context = context;
    }

    public void setContentView(int layoutResID) {
        ((Activity) context).setContentView(layoutResID);
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        panorama = null;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void reset() {
    }

    public void startSensorialRotation() {
    }

    public void setResetEnabled(boolean resetEnabled) {
    }

    public void setNumberOfTouchesForReset(int numberOfTouchesForReset) {
    }

    public void setShakeResetEnabled(boolean shakeResetEnabled) {
    }

    public void setShakeThreshold(float shakeThreshold) {
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
    }

    public void setInertiaEnabled(boolean inertiaEnabled) {
    }

    public void setAccelerometerEnabled(boolean accelerometerEnabled) {
    }

    public void setPanorama(PLIPanorama panorama) {
        this.panorama = panorama;
    }

    public boolean load(PLILoader loader, boolean showProgressBar, PLTransitionBlend transition) {
        return !locked;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return !locked && panorama != null;
    }
}
