package com.sydetro.handyphoto;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL view of the editor; ViewCommon sets its context factory, config chooser and renderer.
 */
public class GLViewWrapper extends GLSurfaceView {
    public GLViewWrapper(Context context) {
        super(context);
    }
}
