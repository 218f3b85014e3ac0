/*
 * Callback that receives one boolean outcome, as AssetFileCopyTask reports copy success.
 */
package com.norralia.arart.utils;

public interface IBoolHandler {
    void onBool(boolean result);
}
