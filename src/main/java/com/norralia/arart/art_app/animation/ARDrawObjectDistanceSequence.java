/*
 * Chooses a frame of the first image sequence from the camera distance and loads it as the texture
 * on every update.
 */
package com.norralia.arart.art_app.animation;

import com.norralia.arart.art_app.ARImageSequence;
import com.norralia.arart.art_app.ARTrackable;

public class ARDrawObjectDistanceSequence extends ARDrawObject {
    private int mSelectedSequenceIndex;

    ARDrawObjectDistanceSequence(ARTrackable trackable) {
        super(trackable);
    }

    @Override
    public void reset() {
        super.reset();
        mSelectedSequenceIndex = 0;
    }

    @Override
    public void update() {
        ARImageSequence sequence = trackable().sequenceFiles.get(mSelectedSequenceIndex);

        // animation position
        float aspectMin = trackable().minDistance;
        float aspectMax = trackable().maxDistance;
        if(!(aspectMin < aspectMax)) throw new AssertionError();

        // For min 100, max 300 and distance 200 the ratio is 0.5. With 11 frames the index is
        // (int)(10 * 0.5) = 5, clamped to 0..10.
        float ratio = (distance() - aspectMin) / (aspectMax - aspectMin);

        int frameCount = sequence.frameCount - 1;
        int frameIndex = (int) (frameCount * ratio);
        frameIndex = Math.max(frameIndex, 0);
        frameIndex = Math.min(frameIndex, frameCount);

        String filename = String.format(sequence.filename, frameIndex);

        setTexture(loadTexture(trackable().filePath + "/" + filename));
    }
}
