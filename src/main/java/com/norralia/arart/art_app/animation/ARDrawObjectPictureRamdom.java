package com.norralia.arart.art_app.animation;

import com.norralia.arart.art_app.ARTrackable;
import com.norralia.arart.art_app.ARTrackableActionType;
import com.norralia.arart.utils.Utils;

public class ARDrawObjectPictureRamdom extends ARDrawObject {
    // RANDOM mode. Kept across reset: the next pick differs from the last one.
    private int mRandomIndex = -1;

    ARDrawObjectPictureRamdom(ARTrackable trackable) {
        super(trackable);
    }

    @Override
    protected void update() {
        // Picks an image only on the first update after reset, so the same image stays until the
        // next reset. With more than one file, the draw repeats until it differs from the last
        // pick. With no file, nothing is drawn.
        if (isFirstUpdate() && trackable().actionType == ARTrackableActionType.PictureRamdom) {
            int filecount = trackable().imageFiles.size();
            if (filecount > 0) {
                int lastIndex = mRandomIndex;
                do {
                    mRandomIndex = Utils.random(filecount);
                } while(lastIndex == mRandomIndex && filecount > 1);
                String filename = trackable().imageFiles.get(mRandomIndex);
                setTexture(loadTexture(trackable().filePath + "/" + filename));
            }
        }
    }
}
