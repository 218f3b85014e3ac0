package com.norralia.arart.art_app;

/**
 * What ARRenderer tells its screen. The calls come from the GL thread.
 */
public interface IARRenderDelegate {
    void didInitRendering();

    void switchDatasetAsap();

    void didOccurOutOfMemory();
}
