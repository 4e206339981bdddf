// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): a panorama that the
// manager shows.
package com.panoramagl;

public interface PLIPanorama {
}
