/*
 * Callback for progress against a maximum, together with an ARContentState value.
 */
package com.norralia.arart.utils;

import com.norralia.arart.contents.ARContentState;

public interface IContentProgressHandler {
    void onProgress(int progress, int max, ARContentState state);
}
