/*
 * Checks the splash screen's start flow under Robolectric, with a local content server answering
 * the app's list download through the JVM proxy settings. One test grants only the camera
 * permission, clicks start, and answers the permission request the activity then makes. Each test
 * waits for the camera screen to open and checks what the shared content list holds afterwards.
 * The second test stops the server first, so the list falls back to a single entry.
 */
package com.norralia.arart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.norralia.arart.contents.ARContentList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void startAsksForDeniedPermissionsThenDownloadsTheListAndOpensTheCamera() throws Exception {
        TestContent content = new TestContent();
        content.serveList(TestContent.entry(TestContent.newId(), 1), TestContent.entry(TestContent.newId(), 1));
        // Only CAMERA is granted, so the click must request exactly the four others, in the order
        // asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);

        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.startBtn.getVisibility());

        activity.startBtn.performClick();
        assertFalse(activity.startBtn.isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] denied = {android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(denied, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(denied);
        // new int[n] is all zeros, which is PERMISSION_GRANTED, so every permission reads as
        // granted; the shadow grant above keeps later permission checks consistent.
        activity.onRequestPermissionsResult(request.requestCode, denied, new int[denied.length]);

        // Idles the main looper until a component or data intent appears, which gives the
        // background download time to finish.
        Intent started = TestContent.nextStarted(activity);
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, ARContentList.shared().count());
        content.server.stop();
    }

    @Test
    public void unreachableServerFallsBackToTheBundledList() throws Exception {
        TestContent content = new TestContent();
        // Stopped before setup, the proxy points at a closed port, so the download fails.
        content.server.stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SplashScreenActivity.PERMISSIONS);

        // With every permission already granted, setup alone reaches the camera without a click.
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(CameraActivity.class.getName(), TestContent.nextStarted(activity).getComponent().getClassName());
        assertEquals(1, ARContentList.shared().count());
        assertEquals("content1", ARContentList.shared().get(0).identifier);
    }
}
