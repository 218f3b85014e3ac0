/*
 * Process-wide list of loaded ARConfig objects with a cursor on the active one; shared() returns
 * the single instance, which the holder class creates on first use. getActiveConfig resets an
 * out-of-range cursor to 0 before reading, and changeActiveToNext advances it with wraparound.
 */
package com.norralia.arart.art_app;

import java.util.ArrayList;

public class ARConfigList {
    private ArrayList<ARConfig> configList = new ArrayList<>();
    private int activeConfigIndex = 0;

    // create SingletonHolder class for lazy loading of the Singleton instance
    private static final class SingletonHolder {
        private static final ARConfigList instance = new ARConfigList();
    }

    public static ARConfigList shared() {
        return SingletonHolder.instance;
    }
    private ARConfigList() { }

    public ARConfig getActiveConfig() {
        // safety checks
        if (configList.size() == 0) return null;
        // A cursor that is negative or beyond the list is reset to 0 and kept there, so the first
        // config becomes active.
        if (configList.size() <= activeConfigIndex || activeConfigIndex < 0) activeConfigIndex = 0;
        return configList.get(activeConfigIndex);
    }
    public void add(ARConfig config) {
        if (configList.add(config)) {
            // set active marker if no config is active yet
            if (activeConfigIndex < 0) activeConfigIndex = configList.size() - 1;
        }
    }
    public void clear() {
        configList.clear();
        activeConfigIndex = 0;
    }
    /**
     * Returns whether the cursor moved; with zero or one config it wraps straight back to 0 and
     * returns false.
     */
    public boolean changeActiveToNext() {
        int old = activeConfigIndex;
        activeConfigIndex += 1;
        if (configList.size() <= activeConfigIndex) {
            activeConfigIndex = 0;
        }
        if (old!=activeConfigIndex)
            return true;
        else
            return false;
    }
}
