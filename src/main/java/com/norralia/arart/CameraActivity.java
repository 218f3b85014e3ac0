/*
 * Hosts the camera AR screen. It builds an `ARCoreSession`, answers its tracker callbacks by
 * creating, loading, swapping and destroying one Vuforia image dataset, and, once initialization
 * reports success, puts a GL view driven by `ARRenderer` under the button and loading overlays.
 * The dataset comes from the active `ARConfig`, or from the bundled `Vuforia.xml` when none is
 * active. Returning from `ContentsActivity` sets a flag that the next per-frame update consumes to
 * unload and reload the dataset; with no active config the activity finishes instead. The camera
 * button captures the rendered frame, saves it as a PNG in the cache and offers it through a share
 * intent.
 */
package com.norralia.arart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.norralia.arart.ar_core.ARCoreControl;
import com.norralia.arart.ar_core.ARCoreException;
import com.norralia.arart.ar_core.ARCoreSession;
import com.norralia.arart.ar_core.utils.ARCoreGLView;
import com.norralia.arart.art_app.ARConfig;
import com.norralia.arart.art_app.ARConfigList;
import com.norralia.arart.art_app.ARRenderer;
import com.norralia.arart.art_app.IARRenderDelegate;
import com.norralia.arart.utils.App;
import com.norralia.arart.utils.Event;
import com.norralia.arart.utils.FileUtils;
import com.norralia.arart.utils.LOG;
import com.norralia.arart.utils.Utils;
import com.norralia.arart.views.OverlayViewHandler;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.vuforia.STORAGE_TYPE.STORAGE_ABSOLUTE;
import static com.vuforia.STORAGE_TYPE.STORAGE_APPRESOURCE;

/**
 * Activity for Camera
 *
 */
public class CameraActivity extends AppCompatActivity implements ARCoreControl, IARRenderDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_camera);

        mSession = new ARCoreSession(this);

        // Buttons are added before the loading overlay, so the overlay stacks above them until
        // `onInitARDone` reorders the views.
        setupButtons();

        // Show loading animation while AR is being initialized
        startLoadingAnimation();

        // The outcome of AR initialization arrives in `onInitARDone`, the only path that calls
        // `initApplicationAR`, so `mGlView` and `mRenderer` stay null until it succeeds.
        mSession.initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A model name starting with "droid", in any letter case, turns on the orientation
        // toggling in `onResume`.
        mIsDroidDevice = Build.MODEL.toLowerCase().startsWith("droid");

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        mSession.onConfigurationChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Failures while stopping AR are only logged, so destruction continues.
            mSession.stopAR();
        } catch (ARCoreException e) {
            LOG.e(e.getString());
        }
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in `onResume`; EventBus rejects registering the same
        // subscriber twice, so these two calls must stay balanced.
        EventBus.getDefault().unregister(this);

        // `mGlView` is null until AR initialization has succeeded.
        if (mGlView != null) {
            mGlView.setVisibility(View.INVISIBLE);
            mGlView.onPause();
        }

        try {
            // The GL view is paused before the session; a session error is only logged.
            mSession.pauseAR();
        } catch (ARCoreException e) {
            LOG.e(e.getString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // The loading overlay is shown again on every resume; `onVuforiaStarted` and
        // `didInitRendering` are what hide it.
        this.showProgressIndicator(true);
        if (mIsDroidDevice) {
            // Some Android device may require this complex toggling on resume.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mSession.onResume();
    }

    // Initializes AR application components.
    private void initApplicationAR() {
        // Do application initialization
        boolean translucent = Vuforia.requiresAlpha();
        // These buffer sizes and whether Vuforia requires an alpha channel are handed to
        // `ARCoreGLView.init` before the renderer is attached.
        int depthSize = 16;
        int stencilSize = 0;

        mGlView = new ARCoreGLView(this);
        mGlView.init(translucent, depthSize, stencilSize);

        // The activity is passed both as context and as the renderer's `IARRenderDelegate`, whose
        // methods here are `didInitRendering`, `switchDatasetAsap` and `didOccurOutOfMemory`.
        mRenderer = new ARRenderer(this, mSession, this);
        mGlView.setRenderer(mRenderer);
    }

    private void startLoadingAnimation() {
        // Inflated with no parent and added full screen below; its image view is also reused by
        // `imageShare` to display the captured frame.
        mProgressLayout = View.inflate(this, R.layout.camera_progress, null);

        mProgressImageView = mProgressLayout.findViewById(R.id.image_view);

        // The handler is given this layout as its container before the first show message, so
        // later show and hide messages act on it.
        mOverlayProgressHandler.setContainer(mProgressLayout);
        mOverlayProgressHandler.sendEmptyMessage(OverlayViewHandler.SHOW_OVERLAY);

        this.addContentView(mProgressLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Show and hide are sent as messages to `mOverlayProgressHandler`, which holds
     * `mProgressLayout` as its container, rather than changing the view directly.
     */
    public void showProgressIndicator(boolean show) {
        if (mOverlayProgressHandler != null) {
            if (show) {
                mOverlayProgressHandler.sendEmptyMessage(OverlayViewHandler.SHOW_OVERLAY);
            } else {
                mOverlayProgressHandler.sendEmptyMessage(OverlayViewHandler.HIDE_OVERLAY);
            }
        }
    }

    /**
     * Initialized with the instance, so it already exists when `onCreate` calls
     * `startLoadingAnimation`.
     */
    private OverlayViewHandler mOverlayProgressHandler = new OverlayViewHandler();

    /**
     * Button views
     */
    private void setupButtons() {
        mButtonsLayout = View.inflate(this, R.layout.camera_buttons, null);

        // AR Camera cut click
        ImageButton imageBtn = mButtonsLayout.findViewById(R.id.camera_button);
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageShare();
            }
        });

        // Info button
        ImageButton btn = mButtonsLayout.findViewById(R.id.info_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfo();
            }
        });

        this.addContentView(mButtonsLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * ARCoreControl callbacks
     */

    // Initializes the object tracker.
    @Override
    public boolean doInitTrackers() {
        // Indicate if the trackers were initialized correctly
        boolean result = true;

        // `initTracker` returns null on failure, which the log attributes to a tracker already
        // existing or the camera already running, and the method then reports false.
        TrackerManager tManager = TrackerManager.getInstance();
        Tracker tracker;

        // Trying to initialize the image tracker
        tracker = tManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            LOG.e("Tracker not initialized. Tracker already initialized or the camera is already started");
            result = false;
        } else {
            LOG.i("Tracker successfully initialized");
        }
        // The hint is set to `BuildConfig.MAX_IMAGE_TARGETS` whether or not the tracker was
        // initialized.
        Vuforia.setHint(0, BuildConfig.MAX_IMAGE_TARGETS);

        return result;
    }

    // Loads trackable data and ends the initialization, especially after adding all datasets
    @Override
    public boolean doLoadTrackersData() {
        // Get the image tracker:
        ObjectTracker imageTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(
                ObjectTracker.getClassType());
        if (imageTracker == null)
            return false;

        // An existing dataset is reused; after `doUnloadTrackersData` has cleared
        // `mCurrentDataset`, a fresh one is created here.
        if (mCurrentDataset == null) {
            mCurrentDataset = imageTracker.createDataSet();
        }
        if (mCurrentDataset == null)
            return false;

        // Load the data:
        ARConfig config = ARConfigList.shared().getActiveConfig();
        if (config != null) {
            // A failed load from the config's trackable file is only logged; the dataset is still
            // activated below.
            if (!mCurrentDataset.load(config.trackableFileAbsolutePath(), STORAGE_ABSOLUTE)) {
                LOG.e("■Failed to load dataSet : " + config.name);
            }
        } else {
            // With no active config, the bundled `Vuforia.xml` is loaded from app resources, and
            // its load result is not checked.
            mCurrentDataset.load("Vuforia.xml", STORAGE_APPRESOURCE);
        }

        // The renderer is told to set up its objects only after activation succeeds; `mRenderer`
        // is null before `initApplicationAR`, so the call is skipped then.
        if (!imageTracker.activateDataSet(mCurrentDataset))
            return false;

        // Inform the renderer that the dataset has been loaded/activated
        if (mRenderer != null)
            mRenderer.setup3dObjects();

        return true;
    }

    // Destroys all dataSets and resets the lists.
    @Override
    public boolean doUnloadTrackersData() {
        ObjectTracker imageTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(
                ObjectTracker.getClassType());
        if (imageTracker == null) {
            return false;
        }

        boolean result = true;

        // Only an active dataset is torn down; an inactive one stays in `mCurrentDataset` and the
        // result stays true.
        if (mCurrentDataset != null && mCurrentDataset.isActive()) {
            // When it is the tracker's first active dataset and deactivation fails, the result is
            // false and nothing is destroyed; otherwise, after a successful deactivation or when
            // it is not that first dataset, it is destroyed.
            if (imageTracker.getActiveDataSet(0).equals(mCurrentDataset)
                    && !imageTracker.deactivateDataSet(mCurrentDataset)) {
                // Deactivation not successful
                result = false;
            } else if (!imageTracker.destroyDataSet(mCurrentDataset)) {
                result = false;
            }

            // Cleared even when deactivation or destruction failed, so the next load always
            // creates a new dataset.
            mCurrentDataset = null;
        }

        return result;
    }

    // Starts the object tracker
    @Override
    public boolean doStartTrackers() {
        Tracker imageTracker = TrackerManager.getInstance().getTracker(
                ObjectTracker.getClassType());
        // Start and stop skip a missing tracker but still return true.
        if (imageTracker != null)
            imageTracker.start();

        return true;
    }

    // Stops the object tracker
    @Override
    public boolean doStopTrackers() {
        Tracker imageTracker = TrackerManager.getInstance().getTracker(
                ObjectTracker.getClassType());
        if (imageTracker != null)
            imageTracker.stop();

        return true;
    }

    // Deinitializes the trackers
    @Override
    public boolean doDeinitTrackers() {
        // Returns true regardless of whether a tracker existed to deinitialize.
        TrackerManager tManager = TrackerManager.getInstance();
        tManager.deinitTracker(ObjectTracker.getClassType());

        return true;
    }

    /**
     * Package-private; created in `onCreate` and used by every lifecycle method that follows.
     */
    ARCoreSession mSession;
    private View mButtonsLayout;
    private View mProgressLayout;
    private ImageView mProgressImageView;
    /**
     * The single dataset this activity loads, activates and destroys; null before the first load
     * and after each unload of an active dataset.
     */
    private DataSet mCurrentDataset;

    private ARCoreGLView mGlView;
    private ARRenderer mRenderer;
    boolean mIsDroidDevice = false;
    /**
     * Set by `switchDatasetAsap`, from `onActivityResult` or the renderer delegate, and consumed
     * by the next `onVuforiaUpdate`.
     */
    private boolean mSwitchDatasetAsap = false;

    /**
     * Kept so that a new error dismisses the previous dialog instead of stacking another one.
     */
    private AlertDialog mErrorDialog;

    /**
     * ARCoreControl initialization callback
     *
     */
    @Override
    public void onInitARDone(ARCoreException e) {
        // On success the GL view and renderer are built here, so they exist only after
        // initialization has worked.
        if (e == null) {
            initApplicationAR();
            mRenderer.setActive(true);

            // Now add the GL surface view. It is important that the OpenGL ES surface view gets added
            // BEFORE the camera is started and video background is configured.
            addContentView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The GL view was added last and so sits on top; the buttons and then the loading
            // overlay are raised above it, which leaves the overlay topmost.
            mButtonsLayout.bringToFront();
            mProgressLayout.bringToFront();

            // Start the camera:
            mSession.startAR(0);

        } else {
            // On failure the error is logged and shown in a dialog whose OK button finishes the
            // activity.
            LOG.e(e.getString());
            showInitializationErrorMessage(e.getString());
        }
    }


    /**
     * ARCoreControl per-frame update
     */

    @Override
    public void onVuforiaUpdate(State state) {
        // The flag is cleared before the checks, so a swap that cannot happen is dropped rather
        // than retried on every frame.
        if (mSwitchDatasetAsap) {
            mSwitchDatasetAsap = false;
            TrackerManager tm = TrackerManager.getInstance();
            ObjectTracker ot = (ObjectTracker) tm.getTracker(ObjectTracker.getClassType());
            if (ot == null || mCurrentDataset == null
                    || ot.getActiveDataSet(0) == null) {
                LOG.d("Failed to swap datasets");
                return;
            }

            // Unloading first sets `mCurrentDataset` to null, so `doLoadTrackersData` creates a
            // new dataset from whichever config is active now.
            doUnloadTrackersData();

            doLoadTrackersData();
        }
    }

    @Override
    public void onVuforiaResumed() {
        if (mGlView != null) {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }
    }

    @Override
    public void onVuforiaStarted() {
        // With no active config, the contents page opens and the loading overlay stays up;
        // otherwise the overlay is hidden.
        mRenderer.updateConfiguration();

        if (ARConfigList.shared().getActiveConfig() == null) {
            this.openInfo();
        } else {
            this.showProgressIndicator(false);
        }
    }

    public void showInitializationErrorMessage(String message) {
        final String errorMessage = message;
        // The dialog is built inside `runOnUiThread`, so callers on other threads can report
        // errors through this method.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mErrorDialog != null) {
                    mErrorDialog.dismiss();
                }

                // Generates an Alert Dialog to show the error message
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        CameraActivity.this, R.style.AlertDialogStyle);
                mErrorDialog = builder
                        .setTitle(R.string.error)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                }).show();
            }
        });
    }

    @Override
    public void didInitRendering() {
        // When `didInitRendering` is called, the 3D objects are set up for the active dataset and
        // the loading overlay is hidden.
        mRenderer.setup3dObjects();
        mOverlayProgressHandler.sendEmptyMessage(OverlayViewHandler.HIDE_OVERLAY);
    }

    @Override
    public void switchDatasetAsap() {
        mSwitchDatasetAsap = true;
    }

    @Override
    public void didOccurOutOfMemory() {
        // Running out of memory simply ends the activity.
        finish();
    }

    private static final int REQUEST_CODE_CONTENTS = 102;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result from `ContentsActivity` is handled the same way: with no active config there
        // is nothing to track and the activity finishes; otherwise the dataset is swapped on the
        // next frame.
        if (requestCode == REQUEST_CODE_CONTENTS) {
            infoPageIsActive = false;

            if (ARConfigList.shared().getActiveConfig() == null) {
                finish();
            } else {
                this.switchDatasetAsap();
            }
        }
    }

    private boolean infoPageIsActive = false;

    void openInfo() {
        // The flag stops a second `ContentsActivity` from opening while one is showing, for
        // instance when both the info button and `onVuforiaStarted` call this; `onActivityResult`
        // clears it.
        if (infoPageIsActive) return;

        // open info page
        infoPageIsActive = true;
        Intent intent = new Intent(CameraActivity.this, ContentsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CONTENTS);
    }

    void imageShare() {
        // The progress image is hidden and emptied first, so no earlier image shows while the
        // capture is being taken.
        mProgressImageView.setAlpha(0.0f);
        mProgressImageView.setImageBitmap(null);
        this.showProgressIndicator(true);

        // The frame is captured at the GL view's current width and height; the callback shows it
        // at full opacity inside the loading overlay.
        mRenderer.getScreenCapture(new ARRenderer.BitmapReadyCallback() {
            @Override
            public void onBitmapReady(final Bitmap bmp) {

                mProgressImageView.setImageBitmap(bmp);
                Utils.setAlpha(mProgressImageView, 1.0f);

                final Context context = CameraActivity.this;

                // Writing the PNG is handed to `App.postThread`, and every later UI change goes
                // back through `App.post`.
                App.postThread(new Runnable() {
                    @Override
                    public void run() {
                        // The `share` cache subdirectory is created if needed and the same file
                        // name is reused, so each share overwrites the previous image.
                        File compressCache = new File(context.getCacheDir(), "share");
                        compressCache.mkdirs();

                        // If the write fails, the overlay is hidden, the welcome image is restored
                        // and no share intent is started.
                        if (!FileUtils.writeFile(bmp, compressCache.getAbsolutePath(), "arart_share_image.png")) {
                            App.post(new Runnable() {
                                @Override
                                public void run() {
                                    CameraActivity.this.showProgressIndicator(false);
                                    mProgressImageView.setImageDrawable(App.drawable(R.drawable.welcome));
                                }
                            });
                            return;
                        }

                        File shareImage = new File(compressCache, "arart_share_image.png");
                        // `FileProvider` throws if this authority is not a provider declared for
                        // the app or if the cache `share` directory is outside its configured
                        // paths.
                        final Uri uri = FileProvider.getUriForFile(context, "com.norralia.arart.fileprovider", shareImage);

                        App.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // The read grant lets the receiving app open the content URI
                                // without access to this app's cache.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(uri, "image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, uri);

                                CameraActivity.this.startActivity(intent);

                                CameraActivity.this.showProgressIndicator(false);
                                mProgressImageView.setImageDrawable(App.drawable(R.drawable.welcome));
                            }
                        });

                    }
                });
            }
        }, mGlView.getWidth(), mGlView.getHeight());

        // The shutter sound starts right after the capture is requested, not after the file is
        // written, and the player releases itself when playback completes.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.camera);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    /**
     * Event Bus Connector
     *
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        // Events arrive on the main thread and only between `onResume` and `onPause`; of all event
        // ids, only `onDrawObjectOpenURL` is handled.
        int id = event.getId();

        switch (id) {
            case Event.onDrawObjectOpenURL: {
                // A null URL is ignored.
                String url = (String) event.getUserInfo().get(Event.UserInfoURLKey);
                if (url != null) {
                    App.openURL(this, url);
                }
            }
            break;
        }
    }
}
