/*
 * Stand-in for one Vuforia engine camera frame (see Vuforia.java): the targets found in it.
 */
package com.vuforia;

import java.util.List;

public final class State {
    private final List<TrackableResult> mResults;

    State(List<TrackableResult> results) {
        mResults = results;
    }

    public int getNumTrackableResults() {
        return mResults.size();
    }

    public TrackableResult getTrackableResult(int index) {
        return mResults.get(index);
    }
}
