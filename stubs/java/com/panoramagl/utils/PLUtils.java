// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): decodes the bitmap
// named by a "file://" address, a "res://<type>/<name>" resource or a plain path.
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PLUtils {

    public static Bitmap getBitmap(Context context, String url) {
        if (url.startsWith("res://")) {
            String[] parts = url.substring("res://".length()).split("/");
            int id = context.getResources().getIdentifier(parts[1], parts[0], context.getPackageName());
            return BitmapFactory.decodeResource(context.getResources(), id);
        }
        if (url.startsWith("file://")) {
            url = url.substring("file://".length());
        }
        return BitmapFactory.decodeFile(url);
    }
}
