package com.norralia.arart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.norralia.arart.contents.ARContentList;
import com.norralia.arart.utils.FileUtils;

import contentserver.ContentServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Content made for a test: a folder served by the content server stand-in at the app's URLs,
 * and contents prepared on the device as a finished download leaves them.
 */
class TestContent {
    static final String COLLECTION = "app/resources/media/collection3/";
    private static int sCount = 0;

    final File root;
    final ContentServer server;

    TestContent() throws Exception {
        root = Files.createTempDirectory(new File("target").toPath(), "content").toFile();
        server = new ContentServer(root);
        server.useAsProxy();
    }

    /** An identifier no earlier test used, as the app's caches and task lists outlive a test. */
    static String newId() {
        return "c" + (++sCount);
    }

    static NSDictionary entry(String id, int revision) {
        NSDictionary entry = new NSDictionary();
        entry.put("identifier", id);
        entry.put("revision", revision);
        entry.put("title", "Title " + id);
        entry.put("title_en", "English " + id);
        entry.put("contentsCount", "3");
        entry.put("text", "Text " + id);
        entry.put("text_en", "English text " + id);
        return entry;
    }

    /** Serves the content list and each content's icon and header image. */
    void serveList(NSDictionary... entries) throws Exception {
        PropertyListParser.saveAsXML(new NSArray(entries), serve("ContentList.plist"));
        for (NSDictionary entry : entries) {
            String id = entry.objectForKey("identifier").toString();
            Files.write(serve("iconImage/" + id + ".png").toPath(), png(7, 7));
            Files.write(serve("contentsImage/" + id + ".png").toPath(), png(9, 5));
        }
    }

    File serve(String path) {
        File file = new File(root, COLLECTION + path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Serves project/<id>.zip holding the given files under <id>/. */
    void serveZip(String id, Map<String, byte[]> files) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(serve("project/" + id + ".zip")))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(id + "/" + file.getKey()));
                zip.write(file.getValue());
            }
        }
    }

    /** Writes the list and the contents' files where a download leaves them, and loads them. */
    static void prepare(NSDictionary[] entries, Map<String, Map<String, byte[]>> files) throws Exception {
        PropertyListParser.saveAsXML(new NSArray(entries), new File(FileUtils.getFilePath(), "ContentList.plist"));
        for (Map.Entry<String, Map<String, byte[]>> content : files.entrySet()) {
            for (Map.Entry<String, byte[]> file : content.getValue().entrySet()) {
                File out = new File(FileUtils.getFilePath(), content.getKey() + "/" + file.getKey());
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), file.getValue());
            }
        }
        ARContentList.shared().resetARConfigs();
    }

    /** Prepares one content, at revision 1, with the given files. */
    static void prepare(String id, Map<String, byte[]> files) throws Exception {
        prepare(new NSDictionary[]{entry(id, 1)}, Map.of(id, files));
    }

    /** An ARConfig.plist naming targets.xml, with the given trackables. */
    static byte[] config(NSDictionary... trackables) throws Exception {
        NSDictionary config = new NSDictionary();
        config.put("brightness", 0.8);
        config.put("soundVolume", 0.5);
        config.put("trackableFile", "targets.xml");
        config.put("trackables", trackables);
        return config.toXMLPropertyList().getBytes("UTF-8");
    }

    static byte[] targets(String... names) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><QCARConfig><Tracking>");
        for (String name : names)
            xml.append("<ImageTarget name=\"").append(name).append("\" size=\"0.2 0.1\"/>");
        return xml.append("</Tracking></QCARConfig>").toString().getBytes();
    }

    static byte[] png(int width, int height) throws Exception {
        return png(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Waits for the next activity the given one starts (permission requests are skipped). */
    static Intent nextStarted(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        idleUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && (next.getComponent() != null || next.getData() != null))
                started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    /** Runs the main looper until the condition holds, as background work finishes. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
