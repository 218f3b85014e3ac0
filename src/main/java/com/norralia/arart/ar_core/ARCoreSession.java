package com.norralia.arart.ar_core;

import android.app.Activity;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * Runs the tracking engine and the camera for one screen, and reports each step to its
 * ARCoreControl.
 */
public class ARCoreSession {
    private static final float CAMERA_FIELD_OF_VIEW = 60.0f;
    private static final float NEAR_PLANE = 0.01f;
    private static final float FAR_PLANE = 100.0f;

    private final ARCoreControl mControl;
    private Activity mActivity;
    private int mCamera;
    // True from startAR to stopAR; a paused session keeps it, so onResume restarts the camera.
    private boolean mStarted = false;
    private final float[] mProjectionMatrix = new float[16];

    public ARCoreSession(ARCoreControl control) {
        mControl = control;
    }

    /**
     * Initialises the engine, then the trackers and their data, off the main thread, and reports
     * the result through onInitARDone on the main thread.
     */
    public void initAR(Activity activity, int screenOrientation) {
        mActivity = activity;
        activity.setRequestedOrientation(screenOrientation);

        new AsyncTask<Void, Void, ARCoreException>() {
            @Override
            protected ARCoreException doInBackground(Void... params) {
                if (!Vuforia.init(mActivity))
                    return new ARCoreException("Failed to initialize the AR engine");
                if (!mControl.doInitTrackers())
                    return new ARCoreException("Failed to initialize the trackers");
                if (!mControl.doLoadTrackersData())
                    return new ARCoreException("Failed to load the trackers' data");
                return null;
            }

            @Override
            protected void onPostExecute(ARCoreException e) {
                mControl.onInitARDone(e);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startAR(int camera) {
        mCamera = camera;
        Vuforia.startCamera(camera);
        updateProjectionMatrix();
        mControl.doStartTrackers();
        mStarted = true;
        mControl.onVuforiaStarted();
    }

    public void pauseAR() throws ARCoreException {
        if (mStarted) {
            mControl.doStopTrackers();
            if (!Vuforia.stopCamera())
                throw new ARCoreException("Failed to stop the camera");
        }
        Vuforia.onPause();
    }

    public void onResume() {
        Vuforia.onResume();
        if (mStarted) {
            Vuforia.startCamera(mCamera);
            mControl.doStartTrackers();
        }
        mControl.onVuforiaResumed();
    }

    public void stopAR() throws ARCoreException {
        if (mStarted) {
            mStarted = false;
            mControl.doStopTrackers();
            Vuforia.stopCamera();
        }
        boolean unloaded = mControl.doUnloadTrackersData();
        boolean deinitialized = mControl.doDeinitTrackers();
        Vuforia.deinit();

        if (!unloaded)
            throw new ARCoreException("Failed to unload the trackers' data");
        if (!deinitialized)
            throw new ARCoreException("Failed to deinitialize the trackers");
    }

    public void onConfigurationChanged() {
        updateProjectionMatrix();
    }

    /**
     * Takes one camera frame and hands it to onVuforiaUpdate, then to the renderer. Called on the
     * GL thread for each frame; does nothing while the camera is stopped.
     */
    public void render(ARCoreRendererControl renderer) {
        State state = Vuforia.updateState();
        if (state == null)
            return;

        mControl.onVuforiaUpdate(state);
        renderer.renderFrame(state, mProjectionMatrix);
    }

    private void updateProjectionMatrix() {
        if (mActivity == null)
            return;
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        Matrix.perspectiveM(mProjectionMatrix, 0, CAMERA_FIELD_OF_VIEW,
                (float) metrics.widthPixels / metrics.heightPixels, NEAR_PLANE, FAR_PLANE);
    }
}
