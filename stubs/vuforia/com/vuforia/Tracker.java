/*
 * Stand-in for a Vuforia engine tracker (see Vuforia.java): it only reports targets while started.
 */
package com.vuforia;

public abstract class Tracker {
    private volatile boolean mStarted = false;

    public boolean start() {
        mStarted = true;
        return true;
    }

    public void stop() {
        mStarted = false;
    }

    boolean isStarted() {
        return mStarted;
    }
}
