package com.norralia.arart.art_app;

/**
 * The pose axis whose angle drives an angle or tilt sequence.
 */
public enum ARTrackableAngleAxis {
    x,
    y,
    z
}
