/*
 * start walks the app one activity at a time: it builds each one with Robolectric and hands it to
 * follow, which returns the intent of the next activity started, or null to end the walk. follow
 * keeps per-activity state (whether the surface was created, whether the screenshot was taken, the
 * last request granted) and loops over the main looper, the permissions, the GL renderer and the
 * start button. renderer finds the activity's renderer through reflection, and screenshot draws
 * the decor view into a PNG.
 */
package com.norralia.arart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app in Robolectric, its host. It serves the folder named by -Dcontent as
 * the content server, starts the launcher activity, and follows each activity the app starts,
 * doing what a user and the device would: it grants asked permissions, taps Start on the splash
 * screen and drives the GL renderer. It writes a PNG of each screen to target/screens.
 * Run: mvn -B test -Dtest=AppStart -Dcontent=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Per-activity time limit: an activity that starts nothing within 10 s ends the walk.
     */
    private static final long FOLLOW_MILLIS = 10000;

    @Test
    public void start() throws Exception {
        // Without -Dcontent, target/no-content is served.
        ContentServer server = new ContentServer(new File(System.getProperty("content", "target/no-content")));
        server.useAsProxy();
        new File("target/screens").mkdirs();

        ActivityController<? extends Activity> previous = null;
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The screen number goes into the file name with two digits: screen 3 of class X gives
        // target/screens/03-X.png.
        for (int screen = 1; intent != null; screen++) {
            // The screen left behind goes to the background, or away once it has finished.
            if (previous != null && previous.pause().stop().get().isFinishing())
                previous.destroy();
            // Only intents with a component get here, and the class is loaded from its name.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume to a visible state.
            previous = Robolectric.buildActivity(type, intent).setup();
            System.out.println("Activity: " + type.getName());
            intent = follow(previous.get(), String.format("target/screens/%02d-%s.png", screen, type.getSimpleName()));
        }
        server.stop();
    }

    /** Plays the user's and the device's part until the activity starts another one. */
    private Intent follow(Activity activity, String screenshot) throws Exception {
        boolean surfaceCreated = false;
        boolean shot = false;
        ShadowActivity.PermissionsRequest granted = null;
        long end = System.currentTimeMillis() + FOLLOW_MILLIS;
        while (System.currentTimeMillis() < end) {
            // Running the main looper's pending tasks lets posted work, such as results handed
            // over from other threads, happen in this pass.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity shadow = shadowOf(activity);

            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // Each new request is granted once; the same request object is not answered again.
            if (request != null && request != granted) {
                granted = request;
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                // A zero-filled int[] reports every permission as PERMISSION_GRANTED, which is 0.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }

            // Looked up on every pass, so a renderer assigned after the activity starts is still
            // picked up.
            GLSurfaceView.Renderer renderer = renderer(activity);
            if (renderer != null) {
                // The surface calls run once, at display size, before the first onDrawFrame, which
                // then runs on every pass.
                if (!surfaceCreated) {
                    renderer.onSurfaceCreated(null, null);
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
                    surfaceCreated = true;
                }
                renderer.onDrawFrame(null);
            }

            // end - FOLLOW_MILLIS is the start time, so this fires once, 500 ms in.
            if (!shot && System.currentTimeMillis() > end - FOLLOW_MILLIS + 500) {
                screenshot(activity, screenshot);
                shot = true;
                View start = activity.findViewById(R.id.start_btn);
                // Start is clicked only if it is shown and enabled, and only at that one moment.
                if (start != null && start.getVisibility() == View.VISIBLE && start.isEnabled())
                    start.performClick();
            }

            Intent next = shadow.getNextStartedActivity();
            // Only intents with a component end follow; others, such as a share, are taken off the
            // queue and ignored.
            if (next != null && next.getComponent() != null) {
                if (!shot)
                    screenshot(activity, screenshot);
                return next;
            }
            // 20 ms per pass, so about 500 passes per activity.
            Thread.sleep(20);
        }
        return null;
    }

    private static GLSurfaceView.Renderer renderer(Activity activity) throws Exception {
        // Only fields declared on the activity's own class are searched; the first one of a
        // Renderer type is returned, which may itself be null.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (GLSurfaceView.Renderer.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return (GLSurfaceView.Renderer) field.get(activity);
            }
        }
        return null;
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Measured and laid out at display size, so draw has sizes to work with.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality of 100 has no effect on the pixels.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + path);
    }
}
