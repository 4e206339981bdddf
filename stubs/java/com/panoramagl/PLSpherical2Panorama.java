// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): a spherical panorama
// made of one equirectangular image; the stand-in draws nothing, so it keeps no image.
package com.panoramagl;

public class PLSpherical2Panorama implements PLIPanorama {

    public void setImage(PLImage image) {
    }
}
