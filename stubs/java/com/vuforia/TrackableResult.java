// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. A target found in the current
// camera frame.
package com.vuforia;

public final class TrackableResult {

    private final Trackable trackable;

    TrackableResult(Trackable trackable) {
        this.trackable = trackable;
    }

    public Trackable getTrackable() {
        return trackable;
    }
}
