/*
 * Turns a Bitmap into a direct, native-ordered buffer of RGBA bytes plus its width and height, in
 * the form a GL texture upload reads. mTextureID starts as a one-slot array and is left for the
 * code that uploads the texture to fill.
 */
package com.norralia.arart.ar_core.utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A bitmap's pixels as RGBA bytes, ready for glTexImage2D. mTextureID is filled by whoever
 * uploads it.
 */
public class Texture {
    public int mWidth;
    public int mHeight;
    public int[] mTextureID = new int[1];
    public ByteBuffer mData;

    public static Texture loadTexture(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] rgba = new byte[pixels.length * 4];
        // Android's packed ARGB ints are split into R, G, B, A bytes, so 0x80FF0000
        // (half-transparent red) becomes FF 00 00 80.
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            rgba[i * 4] = (byte) (color >>> 16);
            rgba[i * 4 + 1] = (byte) (color >>> 8);
            rgba[i * 4 + 2] = (byte) color;
            rgba[i * 4 + 3] = (byte) (color >>> 24);
        }

        Texture texture = new Texture();
        texture.mWidth = width;
        texture.mHeight = height;
        texture.mData = ByteBuffer.allocateDirect(rgba.length).order(ByteOrder.nativeOrder());
        // rewind puts the position back to 0, so a reader of mData starts at the first pixel.
        texture.mData.put(rgba).rewind();
        return texture;
    }
}
