/*
 * Chooses a frame of an image sequence from one pose angle. The angles are optionally low-pass
 * filtered, and the axis named by the trackable picks the angle. Its place in the min-max range
 * picks a frame index, and that frame file is loaded as the texture on every update.
 */
package com.norralia.arart.art_app.animation;

import com.norralia.arart.art_app.ARImageSequence;
import com.norralia.arart.art_app.ARTrackable;

public class ARDrawObjectAngleSequence extends ARDrawObject {
    // animation
    private final static float kFilteringFactor = 0.1f;
    private float mFilterX, mFilterY, mFilterZ;


    private int mSelectedSequenceIndex = 0;

    ARDrawObjectAngleSequence(ARTrackable trackable) {
        super(trackable);
    }

    @Override
    public void reset() {
        super.reset();
        mSelectedSequenceIndex = 0;
        resetFilters();
    }

    private void resetFilters() {
        mFilterX = mFilterY = mFilterZ = 0.0f;
    }
    @Override
    public void update() {
        // LOW PASS FILTER
        if(trackable().lowPassFilterEnabled) {
            mFilterX = (angleX() * kFilteringFactor) + (mFilterX * (1.0f - kFilteringFactor));
            mFilterY = (angleY() * kFilteringFactor) + (mFilterY * (1.0f - kFilteringFactor));
            mFilterZ = (angleZ() * kFilteringFactor) + (mFilterZ * (1.0f - kFilteringFactor));
            setAngle(mFilterX, mFilterY, mFilterZ);
        }

        // The index is 0 after reset and this class never changes it, so the first sequence is
        // used.
        ARImageSequence sequence = trackable().sequenceFiles.get(mSelectedSequenceIndex);
        // pose filter
        float aspectMin = trackable().minAngle;
        float aspectMax = trackable().maxAngle;
        if(!(aspectMin < aspectMax)) throw new AssertionError();

        // The angle stays 0 if the axis matches none of the cases.
        float angle = 0;
        switch (trackable().angleAxis) {
            case x:
                angle = angleX();
                break;
            case y:
                angle = angleY();
                break;
            case z:
                angle = angleZ();
                break;
        }

        if(aspectMin < 0) {
            aspectMax += Math.abs(aspectMin);
            angle += Math.abs(aspectMin);
            aspectMin = 0;
        }

        // The ratio is not clamped here, but the frame index is. With min -1, max 1 and angle 0,
        // the shift gives a ratio of 0.5, and 30 frames give index (int)(29 * 0.5) = 14.
        float ratio = (angle - aspectMin) / (aspectMax - aspectMin);


        int frameCount = sequence.frameCount - 1;
        int frameIndex = (int) (frameCount * ratio);
        frameIndex = Math.max(frameIndex, 0);
        frameIndex = Math.min(frameIndex, frameCount);

        // The sequence filename is a format pattern filled in with the frame index.
        String filename = String.format(sequence.filename, frameIndex);
        setTexture(loadTexture(trackable().filePath + "/" + filename));
    }
}
