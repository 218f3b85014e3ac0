package com.norralia.arart.art_app;

/**
 * Oneshot plays a sound once; Loop plays it soundLoopCount times.
 */
public enum ARTrackableSoundType {
    Oneshot,
    Loop
}
