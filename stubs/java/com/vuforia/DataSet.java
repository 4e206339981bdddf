// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. A set of image targets; load()
// checks that the data set's XML file in the app's assets can be read.
package com.vuforia;

import android.app.Activity;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class DataSet {

    public static final class STORAGE_TYPE {
        public static final int STORAGE_APPRESOURCE = 1;
    }

    DataSet() {
    }

    public boolean load(String path, int storageType) {
        Activity activity = Vuforia.getActivity();
        if (activity == null || storageType != STORAGE_TYPE.STORAGE_APPRESOURCE) {
            return false;
        }
        try {
            InputStream in = activity.getAssets().open(path);
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
