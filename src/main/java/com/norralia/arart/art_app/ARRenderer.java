/*
 * Draws a textured quad on every recognized target of each camera frame, sized to the target and
 * placed by its pose. On the GL thread, onSurfaceCreated builds the shader program, and
 * onDrawFrame clears the screen and asks the session to render; the session calls renderFrame back
 * only when a frame state exists. Each frame, every draw object's recognized flag is recomputed
 * and compared with the previous frame's flag to restart its animation and sound or stop the
 * sound. mDrawObjects and the capture request are guarded by the renderer's own lock. When no
 * target has been seen for a set interval, the config list is advanced.
 */
package com.norralia.arart.art_app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import com.norralia.arart.BuildConfig;
import com.norralia.arart.ar_core.ARCoreRendererControl;
import com.norralia.arart.ar_core.ARCoreSession;
import com.norralia.arart.ar_core.utils.ARCoreUtils;
import com.norralia.arart.art_app.animation.ARDrawObject;
import com.norralia.arart.art_app.animation.ARDrawObjectFactory;
import com.norralia.arart.art_app.shaders.ARShaders;
import com.norralia.arart.utils.Utils;
import com.vuforia.Matrix34F;
import com.vuforia.State;
import com.vuforia.TrackableResult;
import com.vuforia.Vuforia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the active config's draw objects on the targets of each camera frame, as textured quads
 * of the targets' size.
 */
public class ARRenderer implements GLSurfaceView.Renderer, ARCoreRendererControl {

    /**
     * capture calls this through runOnUiThread, so the bitmap arrives on the main thread.
     */
    public interface BitmapReadyCallback {
        void onBitmapReady(Bitmap bmp);
    }

    // A quad of size 1 centred on the target, as a triangle strip, and its texture coordinates
    // (bitmap row 0 at the top).
    private static final FloatBuffer QUAD_VERTICES = floatBuffer(new float[]{
            -0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f, 0.5f, 0.0f});
    /**
     * Paired in order with the four vertices: bottom-left (0,1), bottom-right (1,1), top-left
     * (0,0), top-right (1,0).
     */
    private static final FloatBuffer QUAD_TEX_COORDS = floatBuffer(new float[]{
            0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f});

    private final Activity mActivity;
    private final ARCoreSession mSession;
    private final IARRenderDelegate mDelegate;
    /**
     * Read by onDrawFrame each frame; volatile so a change made on another thread is seen. While
     * false, no frame is cleared, drawn or captured.
     */
    private volatile boolean mIsActive = false;

    /**
     * Set in onSurfaceCreated and used by draw, so onSurfaceCreated must run before the first
     * frame is drawn.
     */
    private int mShaderProgramID;
    private int mVertexHandle;
    private int mTexCoordHandle;
    private int mMvpMatrixHandle;
    private int mTexSampler2DHandle;
    private int mBrightnessHandle;
    private int mAlphaHandle;
    /**
     * Written by both onSurfaceChanged and updateConfiguration; the last writer sets the viewport
     * of the next frame.
     */
    private int mViewWidth;
    private int mViewHeight;

    private final ArrayList<ARDrawObject> mDrawObjects = new ArrayList<>();
    /**
     * Time of the last frame in which a target was recognized, or of the last setup or config
     * change; the dataset-change timer counts from here.
     */
    private long mLastRecognizedAt;

    /**
     * Non-null means a capture is pending; onDrawFrame takes it and sets it back to null under the
     * lock.
     */
    private BitmapReadyCallback mCaptureCallback;
    private int mCaptureWidth;
    private int mCaptureHeight;

    public ARRenderer(Activity activity, ARCoreSession session, IARRenderDelegate delegate) {
        mActivity = activity;
        mSession = session;
        mDelegate = delegate;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    /**
     * One draw object for each trackable of the active config that has an animation.
     */
    public synchronized void setup3dObjects() {
        // Done under the lock, so renderFrame never walks a half-built list.
        mDrawObjects.clear();
        // Restarting the timer gives a freshly set up config a full interval before the next
        // config is tried.
        mLastRecognizedAt = Utils.now();

        ARConfig config = ARConfigList.shared().getActiveConfig();
        // With no active config the list stays empty and frames draw nothing.
        if (config == null)
            return;
        for (ARTrackable trackable : config.trackables) {
            ARDrawObject drawObject = ARDrawObjectFactory.createARDrawObject(trackable);
            // A null from the factory leaves that trackable out, so find never matches its target
            // and it is neither drawn nor counted as recognized.
            if (drawObject != null)
                mDrawObjects.add(drawObject);
        }
    }

    public void updateConfiguration() {
        // Uses the full display size; a later onSurfaceChanged replaces it with the surface's own
        // size.
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        mViewWidth = metrics.widthPixels;
        mViewHeight = metrics.heightPixels;
    }

    /**
     * The next frame drawn is read back and handed to the callback on the main thread.
     */
    public synchronized void getScreenCapture(BitmapReadyCallback callback, int width, int height) {
        // A second call before the next frame replaces the first request, so only the last
        // callback gets a bitmap.
        mCaptureCallback = callback;
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Clear alpha is 0 when the engine requires alpha, so the cleared screen is transparent;
        // otherwise it is opaque.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, Vuforia.requiresAlpha() ? 0.0f : 1.0f);

        mShaderProgramID = ARCoreUtils.createProgramFromShaderSrc(ARShaders.VERTEX_SHADER, ARShaders.FRAGMENT_SHADER);
        // A name the linked program has no active variable for yields -1.
        mVertexHandle = GLES20.glGetAttribLocation(mShaderProgramID, "vertexPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mShaderProgramID, "vertexTexCoord");
        mMvpMatrixHandle = GLES20.glGetUniformLocation(mShaderProgramID, "modelViewProjectionMatrix");
        mTexSampler2DHandle = GLES20.glGetUniformLocation(mShaderProgramID, "texSampler2D");
        mBrightnessHandle = GLES20.glGetUniformLocation(mShaderProgramID, "brightness");
        mAlphaHandle = GLES20.glGetUniformLocation(mShaderProgramID, "alpha");

        // Called on the GL thread, after the program and handles exist.
        mDelegate.didInitRendering();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!mIsActive)
            return;

        // Cleared before render, so a frame with no camera state (render returns early) shows only
        // the clear colour.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mSession.render(this);

        BitmapReadyCallback callback;
        // Taking and clearing the request in one locked step serves each request once; one made
        // during the capture waits for the next frame.
        synchronized (this) {
            callback = mCaptureCallback;
            mCaptureCallback = null;
        }
        // Runs after render, so the pixels read back hold this frame's drawing.
        if (callback != null)
            capture(callback);
    }

    @Override
    public void renderFrame(State state, float[] projectionMatrix) {
        // Set every frame, so a new surface size takes effect on the next frame.
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        GLES20.glEnable(GLES20.GL_BLEND);
        // The fragment shader premultiplies the colour by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        ARConfig config = ARConfigList.shared().getActiveConfig();
        // With no active config, brightness stays at 1.
        float brightness = config != null ? config.brightness : 1.0f;
        boolean anyRecognized = false;

        // The whole pass holds the lock, so setup3dObjects cannot swap the list while it is
        // walked.
        synchronized (this) {
            // Every flag starts false; only targets in this frame's results set theirs again.
            for (ARDrawObject drawObject : mDrawObjects)
                drawObject.recognized = false;

            for (int i = 0; i < state.getNumTrackableResults(); i++) {
                TrackableResult result = state.getTrackableResult(i);
                ARDrawObject drawObject = find(result.getName());
                if (drawObject == null)
                    continue;

                drawObject.recognized = true;
                // A target not seen last frame restarts its animation and sound; one already seen
                // carries on.
                if (!drawObject.recognizedInPreFrame) {
                    drawObject.reset();
                    drawObject.startSound();
                }
                try {
                    drawObject.update(result.getPose());
                } catch (OutOfMemoryError e) {
                    mDelegate.didOccurOutOfMemory();
                    return;
                }
                // draw gets the same pose that update just used.
                draw(drawObject, result.getPose(), projectionMatrix, brightness);
            }

            for (ARDrawObject drawObject : mDrawObjects) {
                // A target seen last frame but missing now stops its sound; this frame's flag then
                // becomes next frame's previous one.
                if (drawObject.recognizedInPreFrame && !drawObject.recognized)
                    drawObject.stopSound();
                drawObject.recognizedInPreFrame = drawObject.recognized;
                anyRecognized |= drawObject.recognized;
            }
        }

        GLES20.glDisable(GLES20.GL_BLEND);

        // While nothing is seen, the next config's targets are tried in turn.
        long now = Utils.now();
        if (anyRecognized) {
            mLastRecognizedAt = now;
        } else if (now - mLastRecognizedAt > BuildConfig.DATASET_CHANGE_INTERVAL) {
            mLastRecognizedAt = now;
            if (ARConfigList.shared().changeActiveToNext())
                mDelegate.switchDatasetAsap();
        }
    }

    private ARDrawObject find(String targetName) {
        // Linear search by target name: the first match wins, and null is returned when none
        // matches.
        for (ARDrawObject drawObject : mDrawObjects) {
            if (drawObject.trackable().targetName.equals(targetName))
                return drawObject;
        }
        return null;
    }

    private void draw(ARDrawObject drawObject, Matrix34F pose, float[] projectionMatrix, float brightness) {
        int textureID = drawObject.textureID();
        // 0 is GL's name for no texture, so an object without a loaded texture is skipped.
        if (textureID == 0)
            return;

        // The row-major 3x4 pose as a column-major 4x4 model-view matrix, scaled to the target.
        float[] p = pose.getData();
        // The pose's translation, p[3], p[7] and p[11], lands in elements 12 to 14, the last
        // column of the column-major matrix.
        float[] modelView = {
                p[0], p[4], p[8], 0.0f,
                p[1], p[5], p[9], 0.0f,
                p[2], p[6], p[10], 0.0f,
                p[3], p[7], p[11], 1.0f};
        ARTrackable trackable = drawObject.trackable();
        // Example: a 0.2 by 0.1 target scales the unit quad so its corners sit at ±0.1 in x and
        // ±0.05 in y.
        Matrix.scaleM(modelView, 0, trackable.trackableSizeWidth, trackable.trackableSizeHeight, 1.0f);
        float[] mvp = new float[16];
        // mvp = projection × modelView, taking quad vertices from target space to clip space.
        Matrix.multiplyMM(mvp, 0, projectionMatrix, 0, modelView, 0);

        GLES20.glUseProgram(mShaderProgramID);
        // Vertices come straight from client-side buffers, which must be at position 0;
        // floatBuffer rewinds them.
        GLES20.glVertexAttribPointer(mVertexHandle, 3, GLES20.GL_FLOAT, false, 0, QUAD_VERTICES);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, QUAD_TEX_COORDS);
        GLES20.glEnableVertexAttribArray(mVertexHandle);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        // The sampler reads texture unit 0, where the texture was just bound.
        GLES20.glUniform1i(mTexSampler2DHandle, 0);
        GLES20.glUniformMatrix4fv(mMvpMatrixHandle, 1, false, mvp, 0);
        GLES20.glUniform1f(mBrightnessHandle, brightness);
        // Per-object alpha drives the fade-in; the fragment shader premultiplies by it.
        GLES20.glUniform1f(mAlphaHandle, drawObject.animationAlpha());

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mVertexHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        ARCoreUtils.checkGLError("draw " + trackable.targetName);
    }

    private void capture(final BitmapReadyCallback callback) {
        int width = mCaptureWidth;
        int height = mCaptureHeight;
        // Four bytes per pixel: a 320 by 470 capture needs 601,600 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        // GL's first row is the bottom one.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Bitmap row y comes from GL row height - 1 - y: with height 470, bitmap row 0 is
                // GL row 469.
                int i = ((height - 1 - y) * width + x) * 4;
                // The RGBA bytes are repacked as an ARGB int, alpha in the top byte.
                pixels[y * width + x] = (buffer.get(i + 3) & 0xff) << 24 | (buffer.get(i) & 0xff) << 16
                        | (buffer.get(i + 1) & 0xff) << 8 | (buffer.get(i + 2) & 0xff);
            }
        }
        // Built on the GL thread; only the callback moves to the main thread.
        final Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onBitmapReady(bitmap);
            }
        });
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float in native order, rewound so GL reads from index 0.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).rewind();
        return buffer;
    }
}
