// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. A set of image targets; load()
// reads their names from the data set's XML file in the app's assets (ImageTarget elements).
package com.vuforia;

import android.app.Activity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DataSet {

    public static final class STORAGE_TYPE {
        public static final int STORAGE_APP = 0;
        public static final int STORAGE_APPRESOURCE = 1;
        public static final int STORAGE_ABSOLUTE = 2;
    }

    private final List<Trackable> trackables = new ArrayList<>();

    DataSet() {
    }

    public boolean load(String path, int storageType) {
        Activity activity = Vuforia.getActivity();
        if (activity == null || storageType != STORAGE_TYPE.STORAGE_APPRESOURCE) {
            return false;
        }
        try {
            InputStream in = activity.getAssets().open(path);
            NodeList targets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("ImageTarget");
            in.close();
            trackables.clear();
            for (int i = 0; i < targets.getLength(); i++) {
                trackables.add(new Trackable(((Element) targets.item(i)).getAttribute("name")));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getNumTrackables() {
        return trackables.size();
    }

    public Trackable getTrackable(int index) {
        return trackables.get(index);
    }
}
