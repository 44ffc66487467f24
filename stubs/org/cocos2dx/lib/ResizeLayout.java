/*
 * Stand-in for the Cocos2d-x engine's ResizeLayout, the frame that holds the game's surface and
 * the views laid over it.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class ResizeLayout extends FrameLayout {

    private boolean mEnableForceDoLayout = false;

    public ResizeLayout(Context context) {
        super(context);
    }

    /**
     * The flag is only stored here. In Cocos2d-x it makes each layout pass request another one.
     */
    public void setEnableForceDoLayout(boolean flag) {
        mEnableForceDoLayout = flag;
    }
}
