/*
 * Sets or clears the keep-screen-on flag on an activity's window. Both calls post the change to
 * the UI thread, so they can be made from any thread, and the change may take effect after the
 * call returns.
 */
package com.mitarix.piuu.photo;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenAwake {

    public static void keepScreenOn(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void allowScreenOff(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

}
