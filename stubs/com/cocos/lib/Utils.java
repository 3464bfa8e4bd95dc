package com.cocos.lib;

import android.view.View;

/**
 * Stand-in for the Cocos engine's utilities: hides the navigation bar of the running
 * CocosActivity's window.
 */
public class Utils {

    public static void hideVirtualButton() {
        CocosActivity activity = CocosActivity.current;
        if (activity == null) {
            return;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
