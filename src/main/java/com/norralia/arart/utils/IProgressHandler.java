/*
 * Callback for progress as a current value against a maximum, such as bytes.
 */
package com.norralia.arart.utils;

public interface IProgressHandler {
    void onProgress(int progress, int max);
}
