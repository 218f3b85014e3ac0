/*
 * Stand-in for the Vuforia engine's storage types (see Vuforia.java): where DataSet.load finds a
 * file.
 */
package com.vuforia;

public final class STORAGE_TYPE {
    /** A file in the app's assets. */
    public static final int STORAGE_APPRESOURCE = 1;
    /** An absolute file path. */
    public static final int STORAGE_ABSOLUTE = 2;

    private STORAGE_TYPE() {
    }
}
