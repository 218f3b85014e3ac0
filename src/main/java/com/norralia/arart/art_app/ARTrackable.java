/*
 * Reads one trackable's settings from a plist dictionary, giving each field its key's value or a
 * default, so only the fields ARConfig sets are left to it. File lists are appended in plist
 * order, and sequence entries that are not dictionaries are skipped. Enum fields go through
 * enumValue, which falls back to the default on an unknown name. The sound volume's default comes
 * from the owning config, so config.soundVolume must already be set.
 */
package com.norralia.arart.art_app;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.norralia.arart.utils.NSUtils;

import java.util.ArrayList;

/**
 * One image target of an ARConfig and how it is animated, from a dictionary of the config's
 * "trackables". Angles are in radians; names of enum values are given as strings.
 */
public class ARTrackable {
    public String targetName;
    public ARTrackableActionType actionType;
    // Set by ARConfig: the content folder, and the target's size from the trackable XML.
    public String filePath;
    public float trackableSizeWidth;
    public float trackableSizeHeight;

    public float fadeinDuration;
    /**
     * Lists start empty, so a trackable without files has empty lists, never null.
     */
    public ArrayList<String> imageFiles = new ArrayList<>();
    public ArrayList<ARImageSequence> sequenceFiles = new ArrayList<>();
    public ArrayList<String> soundFiles = new ArrayList<>();
    public ARTrackableSoundType soundType;
    public int soundLoopCount;
    public float soundVolume;
    public String urlString;

    public float minAngle;
    public float maxAngle;
    public float minDistance;
    public float maxDistance;
    public ARTrackableAngleAxis angleAxis;
    public boolean lowPassFilterEnabled;
    /**
     * Crop size in pixels; 0 when the key is absent.
     */
    public int cropWidth;
    public int cropHeight;
    public float offsetAngle;
    public int initialFrameIndex;
    public boolean isCircular;

    public ARTrackable(NSDictionary data, ARConfig config) {
        targetName = NSUtils.stringValue(data, "targetName", "");
        actionType = enumValue(ARTrackableActionType.class, data, "actionType", ARTrackableActionType.None);

        // 0 or less shows the object at full alpha at once (see ARDrawObject).
        fadeinDuration = NSUtils.floatValue(data, "fadeinDuration", 1.0f);
        addStrings(imageFiles, NSUtils.arrayValue(data, "imageFiles"));
        NSObject[] sequences = NSUtils.arrayValue(data, "sequenceFiles");
        if (sequences != null) {
            for (NSObject sequence : sequences) {
                // An exact class check: only entries of class NSDictionary become sequences, all
                // others are ignored.
                if (sequence.getClass().equals(NSDictionary.class))
                    sequenceFiles.add(new ARImageSequence((NSDictionary) sequence));
            }
        }
        addStrings(soundFiles, NSUtils.arrayValue(data, "soundFiles"));
        soundType = enumValue(ARTrackableSoundType.class, data, "soundType", ARTrackableSoundType.Oneshot);
        soundLoopCount = NSUtils.intValue(data, "soundLoopCount", 1);
        // Without its own soundVolume a trackable inherits the config's volume.
        soundVolume = NSUtils.floatValue(data, "soundVolume", config.soundVolume);
        // A missing url leaves urlString null, not empty.
        urlString = NSUtils.stringValue(data, "url", null);

        minAngle = NSUtils.floatValue(data, "minAngle", 0.0f);
        maxAngle = NSUtils.floatValue(data, "maxAngle", 0.0f);
        minDistance = NSUtils.floatValue(data, "minDistance", 0.0f);
        maxDistance = NSUtils.floatValue(data, "maxDistance", 0.0f);
        angleAxis = enumValue(ARTrackableAngleAxis.class, data, "angleAxis", ARTrackableAngleAxis.x);
        lowPassFilterEnabled = NSUtils.boolValue(data, "lowPassFilterEnabled", false);
        cropWidth = NSUtils.intValue(data, "cropWidth", 0);
        cropHeight = NSUtils.intValue(data, "cropHeight", 0);
        offsetAngle = NSUtils.floatValue(data, "offsetAngle", 0.0f);
        initialFrameIndex = NSUtils.intValue(data, "initialFrameIndex", 0);
        isCircular = NSUtils.boolValue(data, "isCircular", false);
    }

    /**
     * Each item's toString is stored, so non-string items are kept as text; a null array adds
     * nothing.
     */
    private static void addStrings(ArrayList<String> list, NSObject[] array) {
        if (array != null) {
            for (NSObject item : array)
                list.add(item.toString());
        }
    }

    /**
     * Example: actionType "Unknown" makes valueOf throw IllegalArgumentException, giving None. A
     * missing key yields the default's own name, which always parses. Names are case-sensitive, so
     * "loop" does not match Loop.
     */
    private static <T extends Enum<T>> T enumValue(Class<T> type, NSDictionary data, String key, T defaultValue) {
        try {
            return Enum.valueOf(type, NSUtils.stringValue(data, key, defaultValue.name()));
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
