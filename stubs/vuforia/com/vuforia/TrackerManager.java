/*
 * Stand-in for the Vuforia engine's tracker registry (see Vuforia.java): one object tracker at most.
 */
package com.vuforia;

public final class TrackerManager {
    private static final TrackerManager sInstance = new TrackerManager();

    private ObjectTracker mObjectTracker;

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return sInstance;
    }

    /** Null when the type is unknown or its tracker is already initialised. */
    public synchronized Tracker initTracker(int type) {
        if (type != ObjectTracker.getClassType() || mObjectTracker != null)
            return null;
        mObjectTracker = new ObjectTracker();
        return mObjectTracker;
    }

    public synchronized Tracker getTracker(int type) {
        return type == ObjectTracker.getClassType() ? mObjectTracker : null;
    }

    public synchronized boolean deinitTracker(int type) {
        if (getTracker(type) == null)
            return false;
        mObjectTracker = null;
        return true;
    }
}
