// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. The engine's start and life
// cycle: init() reports progress up to 100 once setInitParameters has given it the activity (the
// licence key is not checked).
package com.vuforia;

import android.app.Activity;

public final class Vuforia {

    public static final int GL_20 = 1;
    public static final int INIT_ERROR = -1;

    private static Activity activity;
    private static int progress;

    private Vuforia() {
    }

    public static void setInitParameters(Activity activity, int flags, String licenseKey) {
        Vuforia.activity = activity;
        progress = 0;
    }

    /**
     * Each call does one step; 100 when done, INIT_ERROR without parameters.
     */
    public static int init() {
        if (activity == null) {
            return INIT_ERROR;
        }
        progress = Math.min(100, progress + 50);
        return progress;
    }

    public static boolean isInitialized() {
        return progress == 100;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void deinit() {
        CameraDevice.getInstance().deinit();
        activity = null;
        progress = 0;
    }

    static Activity getActivity() {
        return activity;
    }
}
