// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): the bitmap of a
// panorama, copied when asked.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {

    private final Bitmap bitmap;

    public PLImage(Bitmap bitmap, boolean copy) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap is null");
        }
        this.bitmap = copy ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }
}
