/*
 * Stand-in for a target found in a Vuforia engine camera frame (see Vuforia.java): its name and
 * pose.
 */
package com.vuforia;

public final class TrackableResult {
    private final String mName;
    private final Matrix34F mPose;

    TrackableResult(String name, Matrix34F pose) {
        mName = name;
        mPose = pose;
    }

    public String getName() {
        return mName;
    }

    public Matrix34F getPose() {
        return mPose;
    }
}
