/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView. No renderer is set: queued events
 * run in order on the main thread, which stands for the engine's GL thread here.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private static Cocos2dxGLSurfaceView sInstance;

    private final Handler mGLHandler = new Handler(Looper.getMainLooper());
    private boolean mSoftKeyboardShown = false;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    public void setSoftKeyboardShown(boolean softKeyboardShown) {
        mSoftKeyboardShown = softKeyboardShown;
    }

    @Override
    public void queueEvent(Runnable r) {
        mGLHandler.post(r);
    }
}
