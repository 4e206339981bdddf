// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): a blend between two
// panoramas lasting the given seconds; the stand-in renders nothing, so it keeps no duration.
package com.panoramagl.transitions;

public class PLTransitionBlend {

    public PLTransitionBlend(float duration) {
    }
}
