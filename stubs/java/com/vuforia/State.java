// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. What the engine found in one
// camera frame: as the camera reads no frames, no target.
package com.vuforia;

public final class State {

    State() {
    }

    public int getNumTrackableResults() {
        return 0;
    }

    public TrackableResult getTrackableResult(int index) {
        throw new IndexOutOfBoundsException("No trackable result " + index);
    }
}
