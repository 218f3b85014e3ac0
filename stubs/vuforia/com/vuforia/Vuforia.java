/*
 * Stand-in for the Vuforia image-tracking engine and its camera, which no package registry serves.
 * It keeps the engine's and the camera's state; the camera sees no target by itself: a test or
 * the host puts a target name and pose in view with putInView.
 */
package com.vuforia;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Vuforia {
    /** setHint key: how many image targets a frame may report at once. */
    public static final int HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS = 0;

    private static Context sContext;
    private static boolean sInitialized = false;
    private static boolean sPaused = false;
    private static boolean sCameraRunning = false;
    private static int sMaxTargets = 1;
    private static final Map<String, Matrix34F> sInView = new LinkedHashMap<>();

    private Vuforia() {
    }

    public static synchronized boolean init(Activity activity) {
        sContext = activity.getApplicationContext();
        sInitialized = true;
        return true;
    }

    public static synchronized void deinit() {
        sCameraRunning = false;
        sInitialized = false;
    }

    public static synchronized void onPause() {
        sPaused = true;
    }

    public static synchronized void onResume() {
        sPaused = false;
    }

    /** The camera image is drawn opaque, so the GL surface needs no alpha channel. */
    public static boolean requiresAlpha() {
        return false;
    }

    public static synchronized boolean setHint(int hint, int value) {
        if (hint != HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS || value < 1)
            return false;
        sMaxTargets = value;
        return true;
    }

    public static synchronized boolean startCamera(int camera) {
        if (!sInitialized || sCameraRunning)
            return false;
        sCameraRunning = true;
        return true;
    }

    public static synchronized boolean stopCamera() {
        if (!sCameraRunning)
            return false;
        sCameraRunning = false;
        return true;
    }

    /** What the camera looks at: a target of that name at that pose. */
    public static synchronized void putInView(String targetName, Matrix34F pose) {
        sInView.put(targetName, pose);
    }

    public static synchronized void takeOutOfView(String targetName) {
        sInView.remove(targetName);
    }

    /**
     * Takes one camera frame: null while the camera is stopped or the engine paused; otherwise
     * the targets in view that an active dataset of the running object tracker knows, at most
     * as many as the hint allows.
     */
    public static synchronized State updateState() {
        if (!sInitialized || sPaused || !sCameraRunning)
            return null;
        List<TrackableResult> results = new ArrayList<>();
        Tracker tracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (tracker != null && tracker.isStarted()) {
            for (Map.Entry<String, Matrix34F> target : sInView.entrySet()) {
                if (results.size() < sMaxTargets && ((ObjectTracker) tracker).tracks(target.getKey()))
                    results.add(new TrackableResult(target.getKey(), target.getValue()));
            }
        }
        return new State(results);
    }

    static synchronized Context context() {
        return sContext;
    }
}
