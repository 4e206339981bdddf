// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): the bitmap of a
// panorama; as nothing is rendered, the stand-in only refuses a missing bitmap.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {

    public PLImage(Bitmap bitmap, boolean copy) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap is null");
        }
    }
}
