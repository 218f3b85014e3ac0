/*
 * Drives a trackable's image sequence from device tilt. Each update picks a screen orientation
 * from the Z angle, takes the tilt on the trackable's chosen axis relative to that orientation,
 * and turns it into a step through the sequence's frames. The frame index accumulates across
 * updates, so holding a tilt keeps advancing frames, and the index is wrapped or clamped to the
 * sequence length. On the first update it also loads a hint arrow bitmap, rotates it to the
 * orientation and posts it as an event. reset() returns the index and filters to their start
 * values.
 */
package com.norralia.arart.art_app.animation;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.IntDef;
import android.util.SparseArray;

import com.norralia.arart.art_app.ARImageSequence;
import com.norralia.arart.art_app.ARTrackable;
import com.norralia.arart.utils.Event;
import com.norralia.arart.utils.FileUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ARDrawObjectTiltSequence extends ARDrawObject {
    /**
     * Orientation codes used by update() to choose the angle source, the hint image and its
     * rotation.
     */
    private static final int OrientationUp = 0;
    private static final int OrientationDown = 1;
    private static final int OrientationLeft = 3;
    private static final int OrientationRight = 4;
    
    /**
     * Index into trackable().sequenceFiles of the sequence being played; reset() puts it back to
     * 0.
     */
    private int mSelectedSequenceIndex = 0;
    /**
     * Current frame, carried over between updates and moved each call by the step computed from
     * the tilt.
     */
    private int mFineFrameIndex;

    /**
     * Weight of each new sample in the low-pass filters: new = 0.1 * sample + 0.9 * old, so a step
     * change reaches about 65% of its size after 10 updates.
     */
    private static final float kFilteringFactor = 0.1f;
    private float mFilterX, mFilterY, mFilterZ;

    ARDrawObjectTiltSequence(ARTrackable trackable) {
        super(trackable);
    }

    @Override
    public void reset() {
        super.reset();
        mSelectedSequenceIndex = 0;
        mFineFrameIndex = 0;
        resetFilters();
    }

    private void resetFilters() {
        mFilterX = 0;
        mFilterY = 0;
        mFilterZ = 0;
    }

    @Override
    public void update() {
        // Exponential smoothing: starting from 0, a constant sample of 1.0 gives 0.1, then 0.19,
        // then 0.271.
        mFilterX = kFilteringFactor * angleX() + (1.0f - kFilteringFactor) * mFilterX;
        mFilterY = kFilteringFactor * angleX() + (1.0f - kFilteringFactor) * mFilterY;
        mFilterZ = kFilteringFactor * angleX() + (1.0f - kFilteringFactor) * mFilterZ;

        float angle;
        int orientation;

        ARImageSequence sequence = trackable().sequenceFiles.get(mSelectedSequenceIndex);

        float trackable_minAngle = trackable().minAngle;
        float trackable_maxAngle = trackable().maxAngle;

        // Rejects trackables whose range is inverted or has a zero bound, because both bounds are
        // used as divisors when the angle is converted into a frame step below.
        if (!(trackable_minAngle < trackable_maxAngle &&
                trackable_minAngle != 0.0f && trackable_maxAngle != 0.0f)) {
            throw new AssertionError();
        }

        String imageFilename = null;

        // Compute turn of Z axis in number of 180 deg turns
        float zturns = (float) (angleZ() / Math.PI);

        // Zones are in half-turns: angleZ = π/2 gives zturns 0.5, so Up, and angleZ = 0 gives
        // Left. Values of exactly ±0.25 or ±0.75, and any beyond ±0.75, fall through to Right.
        if (zturns > -0.75 && zturns < -0.25)
            orientation = OrientationDown;
        else if (zturns > -0.25 && zturns < 0.25)
            orientation = OrientationLeft;
        else if (zturns > 0.25 && zturns < 0.75)
            orientation = OrientationUp;
        else
            orientation = OrientationRight;

        // Picks the signed angle for tilt along the trackable's axis as seen in the current
        // orientation. The x and y cases swap angleX and angleY between portrait and landscape,
        // flip the sign for opposite orientations, and name the hint image.
        switch (trackable().angleAxis) {
            case x:
                switch (orientation) {
                    case OrientationUp:
                        angle = -angleX();
                        imageFilename = "Tilt-Arrows-Portrait-Horizontal";
                        break;
                    case OrientationDown:
                        angle = angleX();
                        imageFilename = "Tilt-Arrows-Portrait-Horizontal";
                        break;
                    case OrientationLeft:
                        angle = angleY();
                        imageFilename = "Tilt-Arrows-Landscape-Horizontal";
                        break;
                    case OrientationRight:
                        angle = -angleY();
                        imageFilename = "Tilt-Arrows-Landscape-Horizontal";
                        break;
                    default:
                        angle = 0.0f;
                        break;
                }
                break;
            case y:
                switch (orientation) {
                    case OrientationUp:
                        angle = -angleY();
                        imageFilename = "Tilt-Arrows-Portrait-Vertical";
                        break;
                    case OrientationDown:
                        angle = angleY();
                        imageFilename = "Tilt-Arrows-Portrait-Vertical";
                        break;
                    case OrientationLeft:
                        angle = -angleX();
                        imageFilename = "Tilt-Arrows-Landscape-Vertical";
                        break;
                    case OrientationRight:
                        angle = angleX();
                        imageFilename = "Tilt-Arrows-Landscape-Vertical";
                        break;
                    default:
                        angle = 0.0f;
                        break;
                }
                break;
            // For the z axis the angle is the rotation away from the orientation's own Z angle, so
            // no hint image is named and none is posted.
            case z:
                switch (orientation) {
                    case OrientationUp:
                        angle = (float) (Math.PI / 2.0f - angleZ());
                        break;
                    case OrientationDown:
                        angle = (float) (-Math.PI / 2.0f - angleZ());
                        break;
                    case OrientationLeft:
                        angle = angleZ();
                        break;
                    case OrientationRight:
                        // Right covers both ends near ±π, so π is subtracted or added toward zero:
                        // angleZ = 0.9π gives zturns 0.9 and an angle of -0.1π.
                        angle = (float) (zturns > 0.0 ? (angleZ() - Math.PI) : (angleZ() + Math.PI));
                        break;
                    default:
                        angle = 0.0f;
                        break;
                }
                break;
            default:
                angle = 0.0f;
        }

        // Shifts the neutral angle by the trackable's offset before the step is computed.
        angle += trackable().offsetAngle;

        // On the first update the index starts from the trackable's configured frame, and the
        // first step is added on top of it.
        if (isFirstUpdate()) {
            mFineFrameIndex = trackable().initialFrameIndex;
        }

        // Convert the tilt angle into a frame step
        int diffIndex =
                angle > 0.0f ?
                        (int) (angle / trackable_maxAngle) :
                        (int) (-angle / trackable_minAngle);

        // Positive angles step by whole multiples of maxAngle, others by -angle/minAngle,
        // truncated toward zero. With maxAngle 0.2 an angle of 0.5 adds 2 frames, and with
        // minAngle -0.2 an angle of -0.5 adds -2. An angle smaller in size than its bound adds
        // nothing.
        mFineFrameIndex += diffIndex;

        final int lastFrameIndex = sequence.frameCount - 1;
        // Circular sequences wrap by one frameCount, so with 10 frames index 11 becomes 1 and -1
        // becomes 9; other sequences clamp to 0..frameCount-1.
        if (trackable().isCircular) {
            if (mFineFrameIndex < 0) mFineFrameIndex += sequence.frameCount;
            if (lastFrameIndex < mFineFrameIndex) mFineFrameIndex -= sequence.frameCount;
        } else {
            if (mFineFrameIndex < 0) mFineFrameIndex = 0;
            if (lastFrameIndex < mFineFrameIndex) mFineFrameIndex = lastFrameIndex;
        }

        // The hint bitmap is loaded and posted only on the first update and only for the x and y
        // axes, since imageFilename stays null otherwise.
        if (isFirstUpdate() && imageFilename != null) {
            Bitmap bmp = FileUtils.readBitmapFileFromAsset("images/" + imageFilename + ".png");
            if (bmp != null) {
                // Rotates the arrow image to match the orientation; Up keeps it as drawn.
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case OrientationDown:
                        matrix.postRotate(180);
                        break;
                    case OrientationLeft:
                        matrix.postRotate(90);
                        break;
                    case OrientationRight:
                        matrix.postRotate(-90);
                        break;
                    default:
                        break;
                }
                // createBitmap with the matrix builds a new rotated bitmap; the true flag turns on
                // filtering during the rotation.
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                // The rotated bitmap reaches listeners of onDrawObjectTiltBitmap under
                // UserInfoBitmapKey.
                SparseArray<Object> hash = new SparseArray<>();
                hash.put(Event.UserInfoBitmapKey, rotated);
                Event.post(new Event(Event.onDrawObjectTiltBitmap, true, hash));
            }
        }

        // sequence.filename is a format pattern that receives the frame index, and the result is
        // resolved under the trackable's filePath before it is loaded as the texture.
        String frameFileName = String.format(sequence.filename, mFineFrameIndex);
        setTexture(loadTexture(trackable().filePath + "/" + frameFileName));
    }
    
    @IntDef({OrientationUp, OrientationDown, OrientationLeft, OrientationRight})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Orientation {}
}
