/*
 * Holds an image sequence's settings read from a plist dictionary: a file name plus frame count,
 * frame rate, loop start index and loop count, each defaulting to an empty name or 0 when its
 * lowercase key is missing.
 */
package com.norralia.arart.art_app;

import android.annotation.SuppressLint;

import com.dd.plist.NSDictionary;
import com.norralia.arart.utils.NSUtils;

public class ARImageSequence {
    public String filename;

    public int frameCount;
    public int frameRate;
    public int loopStartIndex;
    public int loopCount;

    public ARImageSequence(NSDictionary data) {
        filename = NSUtils.stringValue(data, "filename", "");

        frameCount = NSUtils.intValue(data, "framecount", 0);
        frameRate = NSUtils.intValue(data, "framerate", 0);
        loopStartIndex = NSUtils.intValue(data, "loopstartindex", 0);
        loopCount = NSUtils.intValue(data, "loopcount", 0);
    }

    /**
     * Formats the five fields in declaration order for logging, using only %s and %d.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("ARImageSequence: %s, %d, %d, %d, %d",
                filename,
                frameCount,
                frameRate,
                loopStartIndex,
                loopCount
        );
    }
}
