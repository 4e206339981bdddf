// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. The camera: start() opens the
// phone's back camera (android.hardware.Camera) so flash and focus are really set; no frames are
// read, so no target is ever found.
package com.vuforia;

import android.hardware.Camera;

import java.util.List;

public final class CameraDevice {

    public static final class CAMERA_DIRECTION {
        public static final int CAMERA_DIRECTION_DEFAULT = 0;
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_NORMAL = 0;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice INSTANCE = new CameraDevice();

    private boolean initialized;
    private Camera camera;

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /**
     * The direction argument is ignored in this stub, and start always opens the first back-facing
     * camera, unlike Vuforia, where the direction chooses which camera is used.
     */
    public boolean init(int direction) {
        if (Vuforia.getActivity() == null) {
            return false;
        }
        initialized = true;
        return true;
    }

    public boolean start() {
        if (!initialized || camera != null) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    camera = null;
                }
                break;
            }
        }
        return camera != null;
    }

    public boolean stop() {
        if (camera == null) {
            return false;
        }
        camera.release();
        camera = null;
        return true;
    }

    public boolean deinit() {
        stop();
        initialized = false;
        return true;
    }

    public boolean setFlashTorchMode(boolean on) {
        return setMode(true, on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    public boolean setFocusMode(int focusMode) {
        return setMode(false, focusMode == FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO
                ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);
    }

    private boolean setMode(boolean flash, String mode) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = flash ? parameters.getSupportedFlashModes() : parameters.getSupportedFocusModes();
        if (supported == null || !supported.contains(mode)) {
            return false;
        }
        if (flash) {
            parameters.setFlashMode(mode);
        } else {
            parameters.setFocusMode(mode);
        }
        camera.setParameters(parameters);
        return true;
    }
}
