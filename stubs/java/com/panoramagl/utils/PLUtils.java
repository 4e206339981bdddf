// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): decodes the bitmap
// named by a "file://" address.
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PLUtils {

    public static Bitmap getBitmap(Context context, String url) {
        return BitmapFactory.decodeFile(url.substring("file://".length()));
    }
}
