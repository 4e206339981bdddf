// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. The frame loop's entry: begin()
// gives what the tracker finds in the current frame (nothing while the engine is paused); nothing
// is drawn.
package com.vuforia;

import java.util.ArrayList;

public final class Renderer {

    private static final Renderer INSTANCE = new Renderer();

    private Renderer() {
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    public State begin() {
        ObjectTracker tracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (tracker == null || Vuforia.isPaused()) {
            return new State(new ArrayList<TrackableResult>());
        }
        return new State(tracker.track());
    }

    public void end() {
    }
}
