// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): a spherical panorama
// made of one equirectangular image; the stand-in keeps the image and draws nothing.
package com.panoramagl;

public class PLSpherical2Panorama implements PLIPanorama {

    private PLImage image;

    public void setImage(PLImage image) {
        this.image = image;
    }
}
