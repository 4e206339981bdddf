// Stand-in for Vuforia (the AR engine: native image-target tracking over the camera; not served,
// not rebuilt here), only what the VideoPlayback activity calls. The image-target tracker: holds
// the data sets it made and the active ones; as the camera reads no frames, it finds nothing.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public final class ObjectTracker {

    private static final int CLASS_TYPE = 1;

    private final List<DataSet> dataSets = new ArrayList<>();
    private final List<DataSet> active = new ArrayList<>();

    ObjectTracker() {
    }

    public static int getClassType() {
        return CLASS_TYPE;
    }

    public DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    public boolean activateDataSet(DataSet dataSet) {
        if (!dataSets.contains(dataSet) || active.contains(dataSet)) {
            return false;
        }
        return active.add(dataSet);
    }

    public boolean deactivateDataSet(DataSet dataSet) {
        return active.remove(dataSet);
    }

    public boolean destroyDataSet(DataSet dataSet) {
        if (active.contains(dataSet)) {
            return false;
        }
        return dataSets.remove(dataSet);
    }

    public boolean start() {
        return true;
    }

    public void stop() {
    }
}
