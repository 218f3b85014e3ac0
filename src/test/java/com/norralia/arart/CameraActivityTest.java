/*
 * Drives CameraActivity under Robolectric, with a GLES20 shadow that records texture uploads and
 * deletions. Tests call the renderer's GL methods on the test thread and set what the tracking
 * engine reports with Vuforia.putInView and takeOutOfView. Each test prepares content through
 * TestContent and starts the camera with startCamera, then checks tracking, lifecycle, content
 * switching, frame choice per action type, sounds, URL opening, dataset cycling and screen
 * capture. Frame files have distinct widths, so the widths uploaded tell which frame was drawn.
 */
package com.norralia.arart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dd.plist.NSDictionary;
import com.norralia.arart.ar_core.utils.ARCoreGLView;
import com.norralia.arart.art_app.ARConfigList;
import com.norralia.arart.art_app.ARRenderer;
import com.norralia.arart.art_app.animation.ARDrawObject;
import com.vuforia.Matrix34F;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.TextureUploads.class)
public class CameraActivityTest {

    /**
     * Records the width and first red value of each texture uploaded to GL (the test's frame files
     * have distinct widths), and each texture deleted.
     */
    @Implements(GLES20.class)
    public static class TextureUploads extends ShadowGLES20 {
        /**
         * Static, so shared by all tests: setUp clears widths and deleted, and show clears widths
         * and reds.
         */
        static final List<Integer> widths = new ArrayList<>();
        static final List<Integer> reds = new ArrayList<>();
        static final List<Integer> deleted = new ArrayList<>();

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                           int border, int format, int type, Buffer pixels) {
            // Nothing is uploaded; only the width and the first byte are kept, which for RGBA data
            // is the first pixel's red.
            widths.add(width);
            reds.add(((ByteBuffer) pixels).get(0) & 0xFF);
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            // Only the first name at offset is recorded, one per call.
            deleted.add(textures[offset]);
        }
    }

    // A target 2 units in front of the camera, facing it.
    private static final Matrix34F POSE = new Matrix34F(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 2});
    // The same, turned 0.55 radians about its x axis.
    private static final float COS = (float) Math.cos(0.55), SIN = (float) Math.sin(0.55);
    /**
     * Rotation rows about x with cos 0.55 ≈ 0.853 and sin 0.55 ≈ 0.523; the translation stays (0,
     * 0, 2). 0.55 lies beyond the maxAngle of 0.5 the tests use.
     */
    private static final Matrix34F TILTED = new Matrix34F(new float[]{1, 0, 0, 0, 0, COS, SIN, 0, 0, SIN, -COS, 2});

    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private ARRenderer renderer;

    @Before
    public void setUp() {
        TextureUploads.widths.clear();
        TextureUploads.deleted.clear();
        // Every media source gets a 100 ms duration and no preparation delay, which the sound
        // test's timings rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the activity and set controller to null.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private void startCamera() throws Exception {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        // The private mRenderer field is polled until it is non-null.
        Field field = CameraActivity.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        TestContent.idleUntil(() -> (renderer = (ARRenderer) field.get(activity)) != null);
        // The GL thread's part.
        renderer.onSurfaceCreated(null, null);
        // Every test's surface is 320 by 470.
        renderer.onSurfaceChanged(null, 320, 470);
    }

    private static NSDictionary trackable(String name, String actionType, Object... keysAndValues) {
        NSDictionary trackable = new NSDictionary();
        trackable.put("targetName", name);
        trackable.put("actionType", actionType);
        // Extra arguments are key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2)
            trackable.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return trackable;
    }

    private static NSDictionary sequence(String filename, int frameCount, int frameRate) {
        NSDictionary sequence = new NSDictionary();
        sequence.put("filename", filename);
        sequence.put("framecount", frameCount);
        sequence.put("framerate", frameRate);
        return sequence;
    }

    /** Frame files pattern%d.png, frame i being firstWidth + i pixels wide. */
    private static void frames(Map<String, byte[]> files, String pattern, int count, int firstWidth) throws Exception {
        // Example: frames(files, "d%d.png", 5, 31) writes d0.png to d4.png, 31 to 35 pixels wide,
        // all 2 high.
        for (int i = 0; i < count; i++)
            files.put(String.format(pattern, i), TestContent.png(firstWidth + i, 2));
    }

    /** Prepares contents, each with one target of the same name as the content, in list order. */
    private static void prepareContents(String... ids) throws Exception {
        NSDictionary[] entries = new NSDictionary[ids.length];
        // LinkedHashMap keeps the contents in the given order.
        Map<String, Map<String, byte[]>> files = new LinkedHashMap<>();
        for (int i = 0; i < ids.length; i++) {
            entries[i] = TestContent.entry(ids[i], 1);
            Map<String, byte[]> content = new HashMap<>();
            // Each content has one PictureRamdom target with an 11-pixel-wide image.
            content.put("ARConfig.plist", TestContent.config(trackable(ids[i], "PictureRamdom", "imageFiles", new String[]{"r.png"})));
            content.put("targets.xml", TestContent.targets(ids[i]));
            content.put("r.png", TestContent.png(11, 2));
            files.put(ids[i], content);
        }
        TestContent.prepare(entries, files);
    }

    private static boolean inView(String target) {
        // The target is taken out again before any check, so each call leaves the view empty.
        Vuforia.putInView(target, POSE);
        State state = Vuforia.updateState();
        Vuforia.takeOutOfView(target);
        // A null state, when the camera is stopped, counts as not in view.
        for (int i = 0; state != null && i < state.getNumTrackableResults(); i++) {
            if (state.getTrackableResult(i).getName().equals(target))
                return true;
        }
        return false;
    }

    @Test
    public void withNoContentItStartsTheCameraOnTheBundledDatasetAndOpensTheContents() throws Exception {
        // With no content the bundled dataset is used.
        ARConfigList.shared().clear();
        startCamera();

        ViewGroup content = activity.findViewById(android.R.id.content);
        boolean glViewAdded = false;
        for (int i = 0; i < content.getChildCount(); i++)
            glViewAdded |= content.getChildAt(i) instanceof ARCoreGLView;
        assertTrue(glViewAdded);
        assertNotNull(Vuforia.updateState());
        ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        assertNotNull(tracker.getActiveDataSet(0));
        // The contents page is opened at once.
        assertEquals(ContentsActivity.class.getName(), TestContent.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void aPreparedContentsTargetsAreTracked() throws Exception {
        String id = TestContent.newId();
        prepareContents(id);
        startCamera();

        assertTrue(inView(id));
        // A name outside the content is not reported, and no other activity starts.
        assertTrue(!inView("unknown"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pauseResumeAndDestroyStopAndRestartTheCamera() throws Exception {
        prepareContents(TestContent.newId());
        startCamera();

        controller.pause();
        // A paused session gives no state; resuming brings it back.
        assertNull(Vuforia.updateState());
        controller.resume();
        assertNotNull(Vuforia.updateState());
        assertEquals(View.VISIBLE, ((View) activity.findViewById(android.R.id.content)).getVisibility());

        // Destroying the activity also deinitialises the tracker; controller is set to null so
        // tearDown skips it.
        controller.pause().stop().destroy();
        controller = null;
        assertNull(Vuforia.updateState());
        assertNull(TrackerManager.getInstance().getTracker(ObjectTracker.getClassType()));
    }

    @Test
    public void aContentChosenOnTheContentsPageIsTrackedFromTheNextFrame() throws Exception {
        ARConfigList.shared().clear();
        startCamera();
        Intent contents = TestContent.nextStarted(activity);
        String id = TestContent.newId();
        prepareContents(id);
        // Before the result arrives, the new content's target is not tracked.
        assertTrue(!inView(id));

        shadowOf(activity).receiveResult(contents, ContentDetailActivity.RESULT_CODE_DOWNLOADED, null);
        // One frame is drawn between the result and the check.
        renderer.onDrawFrame(null);

        assertTrue(inView(id));
    }

    @Test
    public void leavingTheContentsPageWithNoContentClosesTheCamera() throws Exception {
        ARConfigList.shared().clear();
        startCamera();

        // Cancelling the contents page with no content finishes the camera.
        shadowOf(activity).receiveResult(TestContent.nextStarted(activity), Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
    }

    /** Shows a target for the given frames, then loses it, and gives the widths uploaded meanwhile. */
    private List<Integer> show(String target, Matrix34F pose, int frames) {
        // Each call starts a new sighting, since the previous call ended with the target out of
        // view.
        TextureUploads.widths.clear();
        TextureUploads.reds.clear();
        Vuforia.putInView(target, pose);
        for (int i = 0; i < frames; i++)
            renderer.onDrawFrame(null);
        Vuforia.takeOutOfView(target);
        // One frame with the target gone, so the next call sees it appear again.
        renderer.onDrawFrame(null);
        return new ArrayList<>(TextureUploads.widths);
    }

    @Test
    public void eachActionTypeLoadsTheFramesItsRulesGive() throws Exception {
        String id = TestContent.newId();
        Map<String, byte[]> files = new HashMap<>();
        files.put("r.png", TestContent.png(11, 2));
        frames(files, "s%d.png", 2, 21);
        frames(files, "d%d.png", 5, 31);
        frames(files, "a%d.png", 5, 41);
        files.put("p.png", TestContent.png(80, 20));
        frames(files, "t%d.png", 3, 61);
        files.put("ARConfig.plist", TestContent.config(
                trackable("random", "PictureRamdom", "imageFiles", new String[]{"r.png"}),
                trackable("sequence", "PictureSequence", "sequenceFiles", new NSDictionary[]{sequence("s%d.png", 2, 10)}),
                trackable("distance", "DistanceSequence", "sequenceFiles", new NSDictionary[]{sequence("d%d.png", 5, 0)},
                        "minDistance", 1.0, "maxDistance", 3.0),
                trackable("angle", "AngleSequence", "sequenceFiles", new NSDictionary[]{sequence("a%d.png", 5, 0)},
                        "minAngle", -0.5, "maxAngle", 0.5, "angleAxis", "x"),
                trackable("panorama", "AnglePanorama", "imageFiles", new String[]{"p.png"},
                        "minAngle", -0.5, "maxAngle", 0.5, "cropWidth", 57, "cropHeight", 6),
                trackable("tilt", "TiltSequence", "sequenceFiles", new NSDictionary[]{sequence("t%d.png", 3, 0)},
                        "minAngle", -0.5, "maxAngle", 0.5, "initialFrameIndex", 1),
                trackable("movie", "Movie")));
        files.put("targets.xml", TestContent.targets("random", "sequence", "distance", "angle", "panorama", "tilt", "movie"));
        TestContent.prepare(id, files);
        startCamera();

        // First frame, mid-distance, mid-range angle, the crop, the initial tilt frame.
        String[] targets = {"random", "sequence", "distance", "angle", "panorama", "tilt", "movie"};
        // Expected first uploads: random r.png is 11; sequence's first frame s0 is 21; distance 2,
        // halfway from 1 to 3, gives d2, 33; angle 0, mid-range, gives a2, 43; the panorama crop
        // is 57 wide; tilt's initialFrameIndex 1 gives t1, 62; -1 means no upload at all for
        // movie.
        int[] widths = {11, 21, 33, 43, 57, 62, -1};
        for (int i = 0; i < targets.length; i++)
            assertEquals(targets[i], widths[i] < 0 ? List.of() : List.of(widths[i]), show(targets[i], POSE, 1));
    }

    @Test
    public void framesFollowTheirRulesAtTheEdges() throws Exception {
        String id = TestContent.newId();
        Map<String, byte[]> files = new HashMap<>();
        files.put("r.png", TestContent.png(11, 2));
        files.put("r2.png", TestContent.png(12, 2));
        frames(files, "a%d.png", 5, 41);
        // Column x's red is 3x.
        BufferedImage panorama = new BufferedImage(80, 20, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 80; x++)
            for (int y = 0; y < 20; y++)
                panorama.setRGB(x, y, 0xFF000000 | (3 * x) << 16);
        files.put("p.png", TestContent.png(panorama));
        files.put("ARConfig.plist", TestContent.config(
                trackable("pair", "PictureRamdom", "imageFiles", new String[]{"r.png", "r2.png"}),
                trackable("noImage", "PictureRamdom"),
                trackable("noSequence", "PictureSequence"),
                trackable("angle", "AngleSequence", "sequenceFiles", new NSDictionary[]{sequence("a%d.png", 5, 0)},
                        "minAngle", 0.1, "maxAngle", 0.5),
                trackable("panorama", "AnglePanorama", "imageFiles", new String[]{"p.png"},
                        "minAngle", 0.1, "maxAngle", 0.5, "cropWidth", 57, "cropHeight", 6)));
        files.put("targets.xml", TestContent.targets("pair", "noImage", "noSequence", "angle", "panorama"));
        TestContent.prepare(id, files);
        startCamera();

        // Each sighting picks an image other than the last one.
        List<Integer> pair = show("pair", POSE, 1);
        pair.addAll(show("pair", POSE, 1));
        assertEquals(Set.of(11, 12), new HashSet<>(pair));
        // A picture target without images and a sequence target without sequences upload nothing.
        assertEquals(List.of(), show("noImage", POSE, 1));
        assertEquals(List.of(), show("noSequence", POSE, 1));
        // Beyond a positive maximum angle: the last frame, and the panorama's end (once smoothed).
        assertEquals(List.of(45), show("angle", TILTED, 1));
        show("panorama", TILTED, 30);
        // The 30th upload's first red of 0 means the crop starts at column 0.
        assertEquals(0, (int) TextureUploads.reds.get(29));
    }

    /** Shows the camera a trackable that plays s0.png, s1.png twice at 5 frames a second, with a sound and a URL. */
    private String showSequence() throws Exception {
        String id = TestContent.newId();
        Map<String, byte[]> files = new HashMap<>();
        frames(files, "s%d.png", 2, 21);
        files.put("s.wav", new byte[]{0});
        // Frame rate 5 means 200 ms per frame, so one pass of two frames lasts 400 ms; loopcount 2
        // allows two passes.
        NSDictionary sequence = sequence("s%d.png", 2, 5);
        sequence.put("loopcount", 2);
        files.put("ARConfig.plist", TestContent.config(trackable(id, "PictureSequence",
                "sequenceFiles", new NSDictionary[]{sequence},
                "soundFiles", new String[]{"s.wav"}, "soundType", "Loop", "soundLoopCount", 2,
                "url", "http://example.com/" + id)));
        files.put("targets.xml", TestContent.targets(id));
        TestContent.prepare(id, files);
        startCamera();
        Vuforia.putInView(id, POSE);
        renderer.onDrawFrame(null);
        // Runs the main-thread work the first frame posted.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The renderer's first draw object, the only one of showSequence's content. */
    private ARDrawObject drawObject() throws Exception {
        Field objects = ARRenderer.class.getDeclaredField("mDrawObjects");
        objects.setAccessible(true);
        // Read through reflection from the private list; index 0 is the content's only object.
        return (ARDrawObject) ((List<?>) objects.get(renderer)).get(0);
    }

    @Test
    public void aTrackablesSoundLoopsItsCountWhenRecognizedPlaysAgainWhenSeenAgainAndStopsWhenLost() throws Exception {
        String id = showSequence();

        ARDrawObject drawObject = drawObject();
        Field player = drawObject.getClass().getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) player.get(drawObject);
        // The sound has started after one frame in view.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());

        // The 100 ms sound loops twice (soundLoopCount 2) while the target stays in view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertNull(player.get(drawObject));

        Vuforia.takeOutOfView(id);
        renderer.onDrawFrame(null);
        // Losing the target and seeing it again starts a new player.
        Vuforia.putInView(id, POSE);
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        mediaPlayer = (MediaPlayer) player.get(drawObject);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());

        Vuforia.takeOutOfView(id);
        // One frame without the target stops its sound; by 200 ms later the player has ended.
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertNull(player.get(drawObject));
    }

    @Test
    public void aSequenceFreesEachFrameItReplacesAndOpensItsUrlWhenAPassEndsUntilItsLoopCount() throws Exception {
        String id = showSequence();
        // The texture of frame s0.
        int firstTexture = drawObject().textureID();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After 200 ms one frame time has passed, so the next drawn frame replaces s0 and deletes
        // its texture.
        Thread.sleep(200);
        renderer.onDrawFrame(null);
        assertEquals(List.of(firstTexture), TextureUploads.deleted);

        // By about 600 ms the 400 ms first pass has ended, and the URL is opened.
        Thread.sleep(400);
        renderer.onDrawFrame(null);
        Intent opened = TestContent.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://example.com/" + id), opened.getData());

        // The second pass was the last.
        Thread.sleep(600);
        // By about 1200 ms the second pass has ended too, and it opens nothing.
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void whileNothingIsSeenTheNextContentsTargetsAreTried() throws Exception {
        String first = TestContent.newId();
        String second = TestContent.newId();
        prepareContents(first, second);
        startCamera();
        renderer.onDrawFrame(null);
        // The first content's target is tracked at the start.
        assertTrue(inView(first));

        Thread.sleep(BuildConfig.DATASET_CHANGE_INTERVAL + 100);
        // The first frame finds nothing seen for longer than the interval and moves to the next
        // config; a second frame is drawn before checking.
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);

        assertTrue(inView(second));
        assertTrue(!inView(first));
    }

    @Test
    public void theCameraButtonSharesACaptureOfTheScreen() throws Exception {
        prepareContents(TestContent.newId());
        startCamera();

        // The click sets a capture request, and the next drawn frame is read back and handed to
        // the main thread.
        activity.findViewById(R.id.camera_button).performClick();
        renderer.onDrawFrame(null);

        Intent share = TestContent.nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norralia.arart.fileprovider", uri.getAuthority());
        // The captured PNG is written to the cache's share folder and must not be empty.
        assertTrue(new File(activity.getCacheDir(), "share/arart_share_image.png").length() > 0);
    }
}
