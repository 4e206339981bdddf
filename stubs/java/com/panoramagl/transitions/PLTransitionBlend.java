// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): a blend between two
// panoramas lasting the given seconds; the stand-in keeps the duration.
package com.panoramagl.transitions;

public class PLTransitionBlend {

    private final float duration;

    public PLTransitionBlend(float duration) {
        this.duration = duration;
    }
}
