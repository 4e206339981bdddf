// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. The camera: start() opens the
// phone's camera (android.hardware.Camera) so flash and focus are really set; no frames are read.
// What the camera sees is given by a run or a test with setInView(target name, in view).
package com.vuforia;

import android.hardware.Camera;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CameraDevice {

    public static final class CAMERA_DIRECTION {
        public static final int CAMERA_DIRECTION_DEFAULT = 0;
        public static final int CAMERA_DIRECTION_BACK = 1;
        public static final int CAMERA_DIRECTION_FRONT = 2;
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_NORMAL = 0;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice INSTANCE = new CameraDevice();

    private int direction = -1;
    private Camera camera;
    private final Set<String> inView = new HashSet<>();

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    public boolean init(int direction) {
        if (Vuforia.getActivity() == null) {
            return false;
        }
        this.direction = direction;
        return true;
    }

    public boolean start() {
        if (direction < 0 || camera != null) {
            return false;
        }
        int facing = direction == CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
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
        direction = -1;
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

    /**
     * The stand-in's own: a run or a test says whether the camera sees the named image target.
     */
    public void setInView(String targetName, boolean seen) {
        if (seen) {
            inView.add(targetName);
        } else {
            inView.remove(targetName);
        }
    }

    boolean sees(String targetName) {
        return camera != null && inView.contains(targetName);
    }
}
