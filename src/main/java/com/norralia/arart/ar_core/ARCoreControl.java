package com.norralia.arart.ar_core;

import com.vuforia.State;

/**
 * Callbacks from ARCoreSession to the screen that owns it. The do* methods return false on
 * failure.
 */
public interface ARCoreControl {
    boolean doInitTrackers();

    boolean doLoadTrackersData();

    boolean doStartTrackers();

    boolean doStopTrackers();

    boolean doUnloadTrackersData();

    boolean doDeinitTrackers();

    /**
     * Called on the main thread once initAR is done: e is null on success.
     */
    void onInitARDone(ARCoreException e);

    /**
     * Called for every camera frame, before it is rendered.
     */
    void onVuforiaUpdate(State state);

    void onVuforiaResumed();

    void onVuforiaStarted();
}
