// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. Holds the engine's one tracker.
package com.vuforia;

public final class TrackerManager {

    private static final TrackerManager INSTANCE = new TrackerManager();

    private ObjectTracker objectTracker;

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    public ObjectTracker initTracker(int type) {
        if (type != ObjectTracker.getClassType() || !Vuforia.isInitialized()) {
            return null;
        }
        if (objectTracker == null) {
            objectTracker = new ObjectTracker();
        }
        return objectTracker;
    }

    public boolean deinitTracker(int type) {
        if (type != ObjectTracker.getClassType() || objectTracker == null) {
            return false;
        }
        objectTracker.stop();
        objectTracker = null;
        return true;
    }
}
