// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. The frame loop's entry: begin()
// gives what the tracker finds in the current frame, which is nothing, as the camera reads no
// frames; nothing is drawn.
package com.vuforia;

public final class Renderer {

    private static final Renderer INSTANCE = new Renderer();

    private Renderer() {
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    public State begin() {
        return new State();
    }

    public void end() {
    }
}
