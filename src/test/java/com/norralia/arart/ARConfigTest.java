/*
 * Builds an ARConfig from a prepared content folder and checks that its trackables get the folder
 * path and sizes from the targets XML, and defaults for every key the plist leaves out.
 */
package com.norralia.arart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dd.plist.NSDictionary;
import com.norralia.arart.art_app.ARConfig;
import com.norralia.arart.art_app.ARTrackable;
import com.norralia.arart.art_app.ARTrackableActionType;
import com.norralia.arart.art_app.ARTrackableSoundType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ARConfigTest {

    @Test
    public void trackablesTakeTheirSizeFromTheXmlAndDefaultsForWhatTheyLeaveOut() throws Exception {
        // A fresh id per test keeps each test's content folder apart.
        String id = TestContent.newId();
        NSDictionary given = new NSDictionary();
        // "plain" is the only target in the XML and names an unknown actionType; "loud" sets only
        // sound keys.
        given.put("targetName", "plain");
        given.put("actionType", "Unknown");
        NSDictionary sound = new NSDictionary();
        sound.put("targetName", "loud");
        sound.put("soundType", "Loop");
        sound.put("soundVolume", 0.9);
        Map<String, byte[]> files = new HashMap<>();
        files.put("ARConfig.plist", TestContent.config(given, sound));
        files.put("targets.xml", TestContent.targets("plain"));
        TestContent.prepare(id, files);

        ARConfig config = new ARConfig(id, ARConfig.PlistName);
        ARTrackable plain = config.trackables.get(0);
        ARTrackable loud = config.trackables.get(1);

        // filePath is the content id.
        assertEquals(id, plain.filePath);
        // Size expected from what TestContent.targets writes for "plain".
        assertEquals(0.2f, plain.trackableSizeWidth, 0);
        assertEquals(0.1f, plain.trackableSizeHeight, 0);
        // "loud" is absent from the XML, so its size stays 0.
        assertEquals(0.0f, loud.trackableSizeWidth, 0);
        // The unknown name falls back to None.
        assertEquals(ARTrackableActionType.None, plain.actionType);
        assertEquals(ARTrackableSoundType.Oneshot, plain.soundType);
        assertEquals(ARTrackableSoundType.Loop, loud.soundType);
        // Without its own volume, "plain" takes the config's.
        assertEquals(config.soundVolume, plain.soundVolume, 0);
        assertEquals(0.9f, loud.soundVolume, 0);
        assertEquals(1.0f, plain.fadeinDuration, 0);
        assertNull(plain.urlString);
    }
}
