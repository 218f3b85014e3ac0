/*
 * Base class for an object drawn on a recognized target. Each update(pose) turns the camera pose
 * into a distance and three angles, advances a fade-in alpha, and then calls the subclass's
 * update(), which reads these values and may set a new texture. reset() restarts the fade and
 * marks the next update as the first one, which subclasses use to pick new content. The object
 * owns its current GL texture and deletes it when it is replaced, so texture calls need the GL
 * context's thread.
 */
package com.norralia.arart.art_app.animation;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.norralia.arart.ar_core.utils.Texture;
import com.norralia.arart.art_app.ARTrackable;
import com.norralia.arart.utils.FileUtils;
import com.norralia.arart.utils.Utils;
import com.vuforia.Matrix34F;

public abstract class ARDrawObject {
    // animation
    private ARTrackable mTrackable; // reference object
    private Texture mTexture;
    private float mAnimationAlpha = 0;
    private boolean mFirstUpdate = true;
    private long mAlphaStartedAt = 0;

    // public, root
    public boolean recognizedInPreFrame = false;
    public boolean recognized = false;
    private double  mDistance = 0.0;
    private double mAngleX = 0.0;
    private double mAngleY = 0.0;
    private double mAngleZ = 0.0;

    ARDrawObject(ARTrackable trackable) {
        mTrackable = trackable;
        reset();
    }

    // classes refernce
    public ARTrackable trackable()
    {
        return mTrackable;
    }

    public int textureID() {
        // Returns 0, which names no GL texture, until a texture has been set.
        if(mTexture != null) return mTexture.mTextureID[0];
        return 0;
    }
    /**
     * Deletes the GL texture it replaces, on the GL thread that updates the object.
     */
    void setTexture(Texture texture) {
        // Passing null deletes the current texture and leaves none, which is what happens when a
        // load fails.
        if(mTexture != null) GLES20.glDeleteTextures(1, mTexture.mTextureID, 0);
        mTexture = texture;
    }

    // animation
    public float animationAlpha() {
        return mAnimationAlpha;
    }
    private void setAnimationAlpha(float alpha) {
        mAnimationAlpha = alpha;
    }
    boolean isFirstUpdate() {
        return mFirstUpdate;
    }

    public void reset()
    {
        mFirstUpdate = true;
        mAlphaStartedAt = 0;
        mAnimationAlpha = 0;
    }
    public void update(Matrix34F pose) {
        // The pose is set first so the subclass update sees this frame's distance and angles. The
        // flag is cleared only after the subclass runs, so isFirstUpdate() is true during the
        // first frame.
        setPose(pose);
        calcAlpha();

        update();

        mFirstUpdate = false;
    }
    protected abstract void update();

    /**
     * Alpha ramps linearly from 0 to 1 over fadeinDuration seconds, counted from the first update
     * after reset. For example, 0.5 s into a 2.0 s fade gives 0.25. A duration of 0 or less
     * shows full alpha at once.
     */
    private void calcAlpha() {
        long now = Utils.now();
        // The first update sets the fade start, so elapsed time is about 0 and alpha starts near 0
        // when a duration is set.
        if(mFirstUpdate) mAlphaStartedAt = Utils.now();
        long elapsed = now - mAlphaStartedAt;

        float duration = mTrackable.fadeinDuration;
        if(duration <= 0.0f) setAnimationAlpha(1.0f);
        else setAnimationAlpha(Math.min((elapsed /1000.0f) / duration, 1.0f));
    }

    Texture loadTexture(String filePath)
    {
        return loadTexture(FileUtils.readBitmapFile(filePath));
    }
    Texture loadTexture(Bitmap bitmap)
    {
        // Returns null when the bitmap or the decoded Texture is missing, and setTexture then
        // clears the old texture.
        if(bitmap == null) return null;

        Texture texture = Texture.loadTexture(bitmap);
        if(texture == null) return null;

        // This also sets the GL clear color to transparent black for later clears.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // Needs a current GL context, and the new texture stays bound afterwards.
        GLES20.glGenTextures(1, texture.mTextureID, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureID[0]);

        GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Allocate the texture memory and pass in the texture from the Bitmap
        GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                texture.mWidth,
                texture.mHeight,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                texture.mData
        );

        return texture;
    }

    // pose root
    private void setPose(Matrix34F pose) {
        // Reads the 3x4 pose row by row, so indexes 3, 7 and 11 hold the translation: tx 3, ty 0
        // and tz 4 give a distance of 5.
        float[] data = pose.getData();
        double tx = data[3]; double ty = data[7]; double tz = data[11];

        mDistance = Math.sqrt(Math.pow(tx,2) + Math.pow(ty,2) + Math.pow(tz,2));

        // When data[6] is within 0.001 of 1 or -1, the X angle is ±π/2 and Y and Z can't be told
        // apart. Y is therefore fixed at 0, and Z takes the whole rotation from the first row.
        if (Math.abs(data[6] - 1) < 0.001) {
            mAngleX = Math.PI / 2;
            mAngleY = 0;
            mAngleZ = Math.atan2(data[1], data[0]);
        } else if (Math.abs(data[6] + 1) < 0.001) {
            mAngleX = -(Math.PI / 2);
            mAngleY = 0;
            mAngleZ = Math.atan2(data[1], data[0]);
        } else {
            mAngleX = Math.asin(data[6]);
            mAngleY = Math.atan2(-data[2], -data[10]);
            mAngleZ = Math.atan2(-data[4], data[5]);
        }
    }

    // pose
    public float  distance() {
        return (float)mDistance;
    }
    public float angleX() {
        return (float)mAngleX;
    }
    public  float angleY() {
        return (float)mAngleY;
    }
    public float angleZ() {
        return (float)mAngleZ;
    }
    /**
     * Lets subclasses replace the pose angles with filtered ones, and the next update(pose)
     * overwrites them again.
     */
    void setAngle(float x, float y, float z)
    {
        mAngleX = x;
        mAngleY = y;
        mAngleZ = z;
    }

    // sound
    public void startSound() {}
    public void stopSound() {}
}
