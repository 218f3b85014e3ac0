/*
 * Shows a moving crop of one panorama image. The first update after reset picks a random image
 * file. Every update then smooths the angles, maps the X and Y angles onto a crop position, and
 * uploads that crop as a new texture.
 */
package com.norralia.arart.art_app.animation;

import android.graphics.Bitmap;

import com.norralia.arart.art_app.ARTrackable;
import com.norralia.arart.utils.FileUtils;
import com.norralia.arart.utils.Utils;

public class ARDrawObjectAnglePanorama extends ARDrawObject {
    // animation
    private final static float kFilteringFactor = 0.1f;
    /**
     * Low-pass state: each update keeps 90% of the old value and adds 10% of the new angle, so a
     * steady angle of 1.0 gives 0.1 and then 0.19. Reset starts again from 0.
     */
    private float mFilterX, mFilterY, mFilterZ;


    private Bitmap mPanoramaBitmap = null;

    ARDrawObjectAnglePanorama(ARTrackable trackable) {
        super(trackable);
    }

    @Override
    public void reset() {
        super.reset();
        mPanoramaBitmap = null;
        resetFilters();
    }

    private void resetFilters() {
        mFilterX = mFilterY = mFilterZ = 0.0f;
    }
    @Override
    public void update() {
        mFilterX = (angleX() * kFilteringFactor) + (mFilterX * (1.0f - kFilteringFactor));
        mFilterY = (angleY() * kFilteringFactor) + (mFilterY * (1.0f - kFilteringFactor));
        mFilterZ = (angleZ() * kFilteringFactor) + (mFilterZ * (1.0f - kFilteringFactor));
        setAngle(mFilterX, mFilterY, mFilterZ);

        // Bitmap
        if (isFirstUpdate()) {
            int filecount = trackable().imageFiles.size();
            if (filecount > 0) {
                int random = Utils.random(filecount);

                String filename = trackable().imageFiles.get(random);
                mPanoramaBitmap = FileUtils.readBitmapFile(trackable().filePath + "/" + filename);
            }
        }
        // Having no image files, or an unreadable file, leaves no bitmap and ends in an
        // AssertionError.
        if(mPanoramaBitmap == null) throw new AssertionError();

        float angleX = angleX();
        float aspectXMin = trackable().minAngle;
        float aspectXMax = trackable().maxAngle;
        if(!(aspectXMin < aspectXMax && 0 != aspectXMax)) throw new AssertionError();
        // A negative minimum shifts the range and the angle up by its size. So min -30, max 30 and
        // angle 0 become 0, 60 and 30, and the ratio is 1 - 0.5 = 0.5.
        if(aspectXMin < 0) {
            aspectXMax += Math.abs(aspectXMin);
            angleX += Math.abs(aspectXMin);
            aspectXMin = 0;
        }
        // The ratio is clamped to 0..1 and inverted, so the maximum angle gives offset 0.
        float ratioX = 1.0f - Math.max(Math.min(1.0f, (angleX - aspectXMin) / (aspectXMax - aspectXMin)), 0.0f);

        float angleY = angleY();
        float aspectYMin = trackable().minAngle;
        float aspectYMax = trackable().maxAngle;
        if(aspectYMin < 0) {
            aspectYMax += Math.abs(aspectYMin);
            angleY += Math.abs(aspectYMin);
            aspectYMin = 0;
        }
        float ratioY = 1.0f - Math.max(Math.min(1.0f, (angleY - aspectYMin) / (aspectYMax - aspectYMin)), 0.0f);

        int canvasWidth = trackable().cropWidth;
        int canvasHeight = trackable().cropHeight;
        // The offset is the spare width times the ratio, so a width of 2000, a crop of 500 and a
        // ratio of 0.5 give 750. The crop must fit inside the panorama or createBitmap throws.
        int offsetX = (int) ((mPanoramaBitmap.getWidth() - canvasWidth) * ratioX);
        int offsetY = (int) ((mPanoramaBitmap.getHeight() - canvasHeight) * ratioY);

        Bitmap bitmap = Bitmap.createBitmap(mPanoramaBitmap,
                offsetX, offsetY, canvasWidth, canvasHeight);

        setTexture(loadTexture(bitmap));
    }
}
