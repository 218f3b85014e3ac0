/*
 * Carries a numeric event id, a success flag and a SparseArray of extra values, and posts
 * instances on the default EventBus. The id constants are grouped by hundreds: downloads in the
 * 100s, content state at 201 and draw-object events in the 300s. The UserInfo constants are the
 * SparseArray keys for the extra values.
 */
package com.norralia.arart.utils;

import android.util.SparseArray;

import org.greenrobot.eventbus.EventBus;

public class Event {
    public final static int onBitmapDownLoaded = 101;
    public final static int onZipDownLoaded = 102;
    public final static int onPlistDownLoaded = 103;
    public final static int onPDFDownLoaded = 104;
    public final static int onContentStateChanged = 201;
    public final static int onDrawObjectTiltBitmap = 301;
    public final static int onDrawObjectOpenURL = 302;

    public final static int UserInfoURLKey = 1;
    public final static int UserInfoFilePathKey = 2;
    public final static int UserInfoBitmapKey = 3;
    public final static int UserInfoARContentKey = 4;

    private int id;
    private boolean success;
    /**
     * Keyed by the UserInfo constants; the values are untyped, so readers cast them according to
     * the key.
     */
    private SparseArray<Object> userInfo;

    public Event(int id, boolean success, SparseArray<Object> userInfo) {
        this.id = id;
        this.success = success;
        this.userInfo = userInfo;
    }

    public int getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public SparseArray<Object> getUserInfo() {
        return userInfo;
    }

    public static void post(Event event) {
        EventBus.getDefault().post(event);
    }

    public static void post(int id, boolean success, SparseArray<Object> userInfo) {
        post(new Event(id, success, userInfo));
    }
}
