package com.norralia.arart.ar_core.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The GL surface the AR scene is drawn on.
 */
public class ARCoreGLView extends GLSurfaceView {
    public ARCoreGLView(Context context) {
        super(context);
    }

    /**
     * Sets up an OpenGL ES 2 context with an alpha channel when translucent. Call before
     * setRenderer.
     */
    public void init(boolean translucent, int depthSize, int stencilSize) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, depthSize, stencilSize);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depthSize, stencilSize);
        }
        setEGLContextClientVersion(2);
    }
}
