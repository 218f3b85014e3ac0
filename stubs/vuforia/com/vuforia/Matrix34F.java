/*
 * Stand-in for the Vuforia engine's pose matrix (see Vuforia.java): 12 floats, a row-major 3x4
 * matrix whose elements 3, 7 and 11 are the translation.
 */
package com.vuforia;

public final class Matrix34F {
    private final float[] mData;

    public Matrix34F(float[] data) {
        mData = data.clone();
    }

    public float[] getData() {
        return mData.clone();
    }
}
