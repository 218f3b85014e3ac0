/*
 * Adds no per-frame work, so only the base pose and fade-in alpha update.
 */
package com.norralia.arart.art_app.animation;

import com.norralia.arart.art_app.ARTrackable;

public class ARDrawObjectMovie extends ARDrawObject {
    ARDrawObjectMovie(ARTrackable trackable) {
        super(trackable);
    }

    @Override
    public void update() {
    }
}
