// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. What the engine found in one
// camera frame.
package com.vuforia;

import java.util.List;

public final class State {

    private final List<TrackableResult> results;

    State(List<TrackableResult> results) {
        this.results = results;
    }

    public int getNumTrackableResults() {
        return results.size();
    }

    public TrackableResult getTrackableResult(int index) {
        return results.get(index);
    }
}
