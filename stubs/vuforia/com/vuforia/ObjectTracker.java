/*
 * Stand-in for the Vuforia engine's image tracker (see Vuforia.java). It keeps the datasets it
 * created and the ones that are active, in activation order.
 */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public final class ObjectTracker extends Tracker {
    private final List<DataSet> mDataSets = new ArrayList<>();
    private final List<DataSet> mActiveDataSets = new ArrayList<>();

    ObjectTracker() {
    }

    public static int getClassType() {
        return 1;
    }

    public synchronized DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        mDataSets.add(dataSet);
        return dataSet;
    }

    /** An active dataset must be deactivated first. */
    public synchronized boolean destroyDataSet(DataSet dataSet) {
        if (mActiveDataSets.contains(dataSet))
            return false;
        return mDataSets.remove(dataSet);
    }

    public synchronized boolean activateDataSet(DataSet dataSet) {
        if (!mDataSets.contains(dataSet) || mActiveDataSets.contains(dataSet))
            return false;
        mActiveDataSets.add(dataSet);
        dataSet.setActive(true);
        return true;
    }

    public synchronized boolean deactivateDataSet(DataSet dataSet) {
        if (!mActiveDataSets.remove(dataSet))
            return false;
        dataSet.setActive(false);
        return true;
    }

    /** Null past the last active dataset. */
    public synchronized DataSet getActiveDataSet(int index) {
        return index < mActiveDataSets.size() ? mActiveDataSets.get(index) : null;
    }

    synchronized boolean tracks(String targetName) {
        for (DataSet dataSet : mActiveDataSets) {
            if (dataSet.hasTarget(targetName))
                return true;
        }
        return false;
    }
}
