/*
 * Callback that receives a bitmap, or null when Cache finds no cached copy.
 */
package com.norralia.arart.utils;

import android.graphics.Bitmap;

public interface IBitmapHandler {
    void onBitmap(Bitmap bmp);
}
