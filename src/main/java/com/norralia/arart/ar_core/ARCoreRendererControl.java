/*
 * Lets a renderer draw each frame from a Vuforia State and projection matrix.
 */
package com.norralia.arart.ar_core;

import com.vuforia.State;

public interface ARCoreRendererControl {
    public void renderFrame(State state, float[] projectionMatrix);
}
