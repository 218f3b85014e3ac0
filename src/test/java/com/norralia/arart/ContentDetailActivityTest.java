/*
 * Robolectric tests that drive ContentDetailActivity against content served through the
 * TestContent helper. They check what the page shows, how downloading, updating and deleting
 * behave, what the marker button opens, and how the download button draws. Each test first calls
 * serve to publish a one-entry list and its zip, then opens the page at index 0. It acts on the
 * page and polls with TestContent.idleUntil until background work has landed before asserting.
 * Results are read both from the page's views and from shared state: ARContentList.shared(),
 * ARConfigList.shared() and the files directory.
 */
package com.norralia.arart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.norralia.arart.art_app.ARConfigList;
import com.norralia.arart.contents.ARContent;
import com.norralia.arart.contents.ARContentList;
import com.norralia.arart.contents.ARContentState;
import com.norralia.arart.utils.App;
import com.norralia.arart.utils.DownloadTask;
import com.norralia.arart.utils.Event;
import com.norralia.arart.utils.FileUtils;
import com.norralia.arart.utils.IEventHandler;
import com.norralia.arart.views.RoundButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentDetailActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own id. That id names the
     * served entry, its zip, its files directory and its "revision/<id>" preference key, keeping
     * tests from seeing each other's data.
     */
    private final String id = TestContent.newId();
    /**
     * Set by serve, so any test that calls content.serve must call serve first.
     */
    private TestContent content;

    /** Serves a one-content list at the given revision, with a zip of it, and loads the list. */
    private void serve(int revision, boolean prepared) throws Exception {
        content = new TestContent();
        NSDictionary[] entries = {TestContent.entry(id, revision)};
        content.serveList(entries);
        Map<String, byte[]> zip = new HashMap<>();
        zip.put("ARConfig.plist", TestContent.config());
        zip.put("targets.xml", TestContent.targets());
        // A marker entry named after the revision lets tests tell which revision's zip was
        // unpacked, for example revision2 after an update.
        zip.put("revision" + revision, new byte[]{1});
        content.serveZip(id, zip);

        Map<String, Map<String, byte[]>> files = new HashMap<>();
        if (prepared) {
            // Records revision 1 as downloaded, so serving revision 2 with prepared set makes the
            // content updatable.
            App.pref().edit().putInt("revision/" + id, 1).apply();
            // Only the config is placed on disk, without a revision marker. A later check for id +
            // "/revision1" can therefore pass only after a real download.
            files.put(id, Collections.singletonMap("ARConfig.plist", TestContent.config()));
        }
        // The list is prepared only after the preference and the files are in place.
        TestContent.prepare(entries, files);
    }

    private static ContentDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();
    }

    private static ContentDetailActivity open() {
        // Index 0 is the only entry serve publishes.
        return open(new Intent().putExtra(ContentDetailActivity.CONTENT_INDEX_EXTRA_KEY, 0));
    }

    private static String text(ContentDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheContentWithItsHeaderImageDownloaded() throws Exception {
        serve(1, false);
        ContentDetailActivity activity = open();

        assertEquals("Title " + id, text(activity, R.id.name_ja));
        assertEquals("English " + id, text(activity, R.id.name_en));
        assertEquals("Text " + id, text(activity, R.id.text_ja));
        assertEquals("English text " + id, text(activity, R.id.text_en));
        assertEquals(activity.getString(R.string.content_num_ja) + "3", text(activity, R.id.content_num_ja));
        assertEquals(activity.getString(R.string.content_num_en) + "3", text(activity, R.id.content_num_en));
        ImageView header = activity.findViewById(R.id.image_header);
        // The header image loads in the background, so the width check is polled rather than
        // asserted once.
        TestContent.idleUntil(() -> ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == 9);
    }

    @Test
    public void downloadPreparesTheContentAndTheContentsPageCloses() throws Exception {
        serve(1, false);
        // The detail intent comes from a click in ContentsActivity, so its result can be fed back
        // to that same page at the end.
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class).setup().get();
        shadowOf(contents.contentListView).performItemClick(0);
        Intent detail = shadowOf(contents).getNextStartedActivity();
        ActivityController<ContentDetailActivity> controller = Robolectric.buildActivity(ContentDetailActivity.class, detail).setup();
        ContentDetailActivity activity = controller.get();
        ARContent arContent = ARContentList.shared().get(0);

        activity.downloadBtn.performClick();
        // The button is disabled at once on click, before any download work has finished.
        assertFalse(activity.downloadBtn.isEnabled());
        // The download ends while the page is paused.
        controller.pause();
        TestContent.idleUntil(() -> arContent.getState() == ARContentState.Prepared);
        // Resuming after the download ended checks that the page shows the finished state it
        // missed while paused.
        controller.resume();

        assertEquals(activity.progressBar.getMax(), activity.progressBar.getProgress());
        assertTrue(FileUtils.existsFile(id + "/revision1"));
        assertEquals(id, ARConfigList.shared().getActiveConfig().name);
        assertEquals(activity.getString(R.string.downloaded), activity.downloadBtn.getText().toString());
        assertEquals(ContentDetailActivity.RESULT_CODE_DOWNLOADED, shadowOf(activity).getResultCode());
        // Feeding RESULT_CODE_DOWNLOADED back to the list page must make it finish.
        shadowOf(contents).receiveResult(detail, ContentDetailActivity.RESULT_CODE_DOWNLOADED, null);
        assertTrue(contents.isFinishing());
    }

    /** Clicks download and waits for the failure's toast. */
    private static void downloadFails(ContentDetailActivity activity) throws Exception {
        // Taking the count first means only a toast shown after this click ends the wait, not one
        // left from an earlier call.
        int toasts = ShadowToast.shownToastCount();
        activity.downloadBtn.performClick();
        TestContent.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aZipThatFailsToDownloadOrUnzipLeavesTheContentDownloadable() throws Exception {
        serve(1, false);
        File zip = content.serve("project/" + id + ".zip");
        // The second entry cut off in the middle.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("ARConfig.plist", TestContent.config());
        // The bytes are random with a fixed seed, so the entry does not compress small and the zip
        // is the same on every run.
        files.put("frames", new byte[100000]);
        new Random(1).nextBytes(files.get("frames"));
        content.serveZip(id, files);
        // Keeps the first half of the served zip's bytes; the zip file is only overwritten with
        // them later, inside the loop.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(zip.toPath()), (int) zip.length() / 2);
        ContentDetailActivity activity = open();

        // Three failure cases in turn on the same page: a missing file (null deletes it), a body
        // that is not a zip, and a truncated zip. Reusing the page also checks that each failure
        // leaves it ready for the next try.
        for (byte[] served : new byte[][]{null, "not a zip".getBytes(), cut}) {
            if (served == null)
                zip.delete();
            else
                Files.write(zip.toPath(), served);
            downloadFails(activity);

            assertEquals(ARContentState.None, ARContentList.shared().get(0).getState());
            // The partly unpacked directory must not be left behind after a failure.
            assertFalse(FileUtils.existsDir(id));
            assertTrue(activity.downloadBtn.isEnabled());
            assertEquals(activity.getString(R.string.before_download), activity.downloadBtn.getText().toString());
        }
    }

    @Test
    public void aCancelledDownloadLeavesItsUrlFreeToDownloadAgain() throws Exception {
        serve(1, false);
        String url = "http://content.example/" + TestContent.COLLECTION + "project/" + id + ".zip";
        String temp = FileUtils.getFilePath() + "/temp";
        List<Boolean> results = new ArrayList<>();
        // Collects each task's success flag in the order the tasks report.
        IEventHandler handler = event -> results.add(event.isSuccess());
        DownloadTask first = new DownloadTask(url, temp, Event.onZipDownLoaded, handler);
        first.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A second download of a URL being downloaded is refused.
        new DownloadTask(url, temp, Event.onZipDownLoaded, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Cancelling the first task while the second has already been refused should give two
        // failure results.
        first.cancel(true);
        TestContent.idleUntil(() -> results.size() == 2);

        // A third task on the same URL after the cancellation must be allowed to run and succeed.
        new DownloadTask(url, temp, Event.onZipDownLoaded, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestContent.idleUntil(() -> results.size() == 3);

        // Both failures report false, so their relative order does not matter; only the last
        // result must be a success.
        assertEquals(List.of(false, false, true), results);
    }

    @Test
    public void deleteRemovesTheContentOnceConfirmed() throws Exception {
        // Prepared, so there is a directory for delete to remove.
        serve(1, true);
        ContentDetailActivity activity = open();

        // Choosing delete only opens a confirmation dialog; the directory must still exist until
        // the positive button is pressed.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete_button));
        assertTrue(FileUtils.existsDir(id));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deletion finishes in the background, so the test waits for the directory to disappear.
        TestContent.idleUntil(() -> !new File(FileUtils.getFilePath(), id).exists());
        assertEquals(ARContentState.None, ARContentList.shared().get(0).getState());
        assertEquals(activity.getString(R.string.before_download), activity.downloadBtn.getText().toString());
    }

    @Test
    public void theMarkerButtonOpensTheMarkerPdf() throws Exception {
        serve(1, false);
        ContentDetailActivity activity = open();

        activity.findViewById(R.id.marker_button).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The PDF address is built from the same host and collection as the zip, under targets/
        // and named by the id.
        assertEquals(Uri.parse("http://content.example/" + TestContent.COLLECTION + "targets/" + id + ".pdf"), intent.getData());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void anUpdatableContentDownloadsItsNewRevision() throws Exception {
        // Revision 2 served while revision 1 is recorded, so the content starts as updatable.
        serve(2, true);
        ContentDetailActivity activity = open();
        ARContent arContent = ARContentList.shared().get(0);
        assertTrue(activity.downloadBtn.isEnabled());
        assertEquals(activity.getString(R.string.updatable), activity.downloadBtn.getText().toString());

        // A failed download leaves the old revision in place.
        File zip = content.serve("project/" + id + ".zip");
        // Moving the zip aside makes the download fail without losing the file, which is moved
        // back afterwards.
        File held = new File(zip.getPath() + ".held");
        zip.renameTo(held);
        downloadFails(activity);
        assertEquals(ARContentState.Prepared, arContent.getState());
        assertTrue(activity.downloadBtn.isEnabled());
        assertEquals(activity.getString(R.string.updatable), activity.downloadBtn.getText().toString());
        held.renameTo(zip);

        activity.downloadBtn.performClick();
        // Waits for both the new marker and the Prepared state, since either alone could be seen
        // before the other.
        TestContent.idleUntil(() -> FileUtils.existsFile(id + "/revision2") && arContent.getState() == ARContentState.Prepared);

        assertFalse(arContent.isUpdatable());
        assertFalse(activity.downloadBtn.isEnabled());
        assertEquals(activity.getString(R.string.downloaded), activity.downloadBtn.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDownloadButtonsBorderIsAsWideOnTheRightAsOnTheLeft() throws Exception {
        serve(1, false);
        RoundButton button = open().downloadBtn;
        // The button is measured and laid out at 200 by 60 and drawn with native graphics, so real
        // pixels can be read back.
        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 200, 60);
        Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));

        // A 2 px border drawn 1 px in from each side.
        int border = 0xFF0D47A1, background = 0xFF1976D2;
        // Row 30 is mid-height. The right edge mirrors the left: columns 0 to 3 map to 199 to 196
        // (199 - 1 = 198 and 199 - 2 = 197 are the border), so a one-sided offset would break one
        // of these pairs.
        assertEquals(background, bitmap.getPixel(0, 30));
        assertEquals(border, bitmap.getPixel(1, 30));
        assertEquals(border, bitmap.getPixel(2, 30));
        assertEquals(background, bitmap.getPixel(3, 30));
        assertEquals(background, bitmap.getPixel(196, 30));
        assertEquals(border, bitmap.getPixel(197, 30));
        assertEquals(border, bitmap.getPixel(198, 30));
        assertEquals(background, bitmap.getPixel(199, 30));
    }
}
