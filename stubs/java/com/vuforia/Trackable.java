// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. A target the engine can find, by
// name.
package com.vuforia;

public final class Trackable {

    private final String name;

    Trackable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
