/*
 * Stand-in for a Vuforia engine dataset (see Vuforia.java): it reads the ImageTarget names of a
 * dataset XML file.
 */
package com.vuforia;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    private List<String> mTargetNames = new ArrayList<>();
    private volatile boolean mActive = false;

    DataSet() {
    }

    /** False when the file can't be opened or isn't XML; the targets stay as they were. */
    public boolean load(String path, int storageType) {
        try (InputStream in = storageType == STORAGE_TYPE.STORAGE_APPRESOURCE
                ? Vuforia.context().getAssets().open(path) : new FileInputStream(path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<String> names = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ImageTarget".equals(parser.getName()))
                    names.add(parser.getAttributeValue(null, "name"));
            }
            mTargetNames = names;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isActive() {
        return mActive;
    }

    void setActive(boolean active) {
        mActive = active;
    }

    boolean hasTarget(String targetName) {
        return mTargetNames.contains(targetName);
    }
}
