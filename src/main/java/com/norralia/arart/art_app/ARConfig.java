/*
 * Loads one AR configuration from a directory under FileUtils.getFilePath(). The constructor
 * parses a property list, and only when its root is a dictionary does setup read the display
 * settings and build ARTrackable objects from the trackables array. setup then reads an XML
 * trackable file and copies each ImageTarget's size onto the trackables with a matching
 * targetName, so the plist must be read first. Any exception in either stage is logged and stops
 * that stage, keeping the fields already set.
 */
package com.norralia.arart.art_app;

import android.util.Xml;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.norralia.arart.utils.FileUtils;
import com.norralia.arart.utils.LOG;
import com.norralia.arart.utils.NSUtils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;

public class ARConfig {
    public static final String PlistName = "ARConfig.plist";
    private String fileDir;
    private String arconfigDirectory;

    public String name;
    public float brightness;
    public float contrast;
    public float soundVolume;
    public boolean ledLight;
    private String trackableFilePath;
    public ArrayList<ARTrackable> trackables = new ArrayList<>();

    /**
     * On a parse failure or a non-dictionary root, the object keeps a null name, zero or false
     * settings and an empty trackables list instead of throwing.
     */
    public ARConfig (String theArconfigDirectory, String plistName) {
        try {
            fileDir = FileUtils.getFilePath();
            arconfigDirectory = theArconfigDirectory;
            // parse plist data
            NSObject rootDict = PropertyListParser.parse(fileDir + "/" +
                    arconfigDirectory +"/" + plistName);
            if (rootDict != null && rootDict.getClass().equals(NSDictionary.class)) {
                setup((NSDictionary)rootDict);
            }
        } catch (Exception e) {
            LOG.e("Exception: " + e);
        }
    }

    /**
     * trackableFilePath already begins with the config directory, so the result is
     * fileDir/arconfigDirectory/trackableFile.
     */
    public String trackableFileAbsolutePath() {
        return fileDir + "/" + trackableFilePath;
    }

    private void setup(NSDictionary rootData) {
        name = arconfigDirectory;
        // Missing keys fall back to 1.0 for the three levels and to true for the LED flag.
        brightness = NSUtils.floatValue(rootData, "brightness", 1.0f);
        contrast = NSUtils.floatValue(rootData, "contrast", 1.0f);
        soundVolume = NSUtils.floatValue(rootData, "soundVolume", 1.0f);
        ledLight = NSUtils.boolValue(rootData, "ledLight", true);
        String trackableFileName = NSUtils.stringValue(rootData, "trackableFile", "");
        trackableFilePath = arconfigDirectory + "/" + trackableFileName;
        NSObject[] trackablesArray = NSUtils.arrayValue(rootData, "trackables");
        if (trackablesArray != null) {
            for (NSObject trackableData : trackablesArray) {
                if (trackableData.getClass().equals(NSDictionary.class)) {
                    ARTrackable art = new ARTrackable((NSDictionary)trackableData, this);
                    // filePath is overwritten with the config directory after construction,
                    // replacing whatever ARTrackable set.
                    art.filePath = arconfigDirectory;
                    trackables.add(art);
                }
            }
        }
        Scanner scanner = null;
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            scanner = new Scanner(new File(trackableFileAbsolutePath()));
            // The \\z delimiter matches only at the end of input, so next() returns the whole file
            // as one string; an empty file makes next() throw, and the catch below logs it.
            String content = scanner.useDelimiter("\\z").next();
            xmlPullParser.setInput(new StringReader(content));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if (name.equals("ImageTarget")) {
                        String tName = xmlPullParser.getAttributeValue(null, "name");
                        String tSizeString = xmlPullParser.getAttributeValue(null, "size");
                        if (tName != null && tSizeString != null) {
                            // size holds width and height separated by one space, so "0.2 0.15"
                            // gives w 0.2 and h 0.15. Any other split count leaves the sizes
                            // unchanged, and a non-numeric part throws and ends the rest of the
                            // parse.
                            String[] sizeStrings = tSizeString.split(" ",0);
                            if (sizeStrings.length == 2) {
                                float w = Float.parseFloat(sizeStrings[0]);
                                float h = Float.parseFloat(sizeStrings[1]);
                                // Every trackable with that name is updated, and a later
                                // ImageTarget with the same name overwrites an earlier one.
                                for (ARTrackable art : trackables) {
                                    if (art.targetName.equals(tName)) {
                                        art.trackableSizeWidth = w;
                                        art.trackableSizeHeight = h;
                                    }
                                }
                            }
                        }
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            LOG.e("Exception: " + e);
        } finally {
            if (scanner != null) scanner.close();
        }
    }
}
