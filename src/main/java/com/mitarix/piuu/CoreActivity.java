/*
 * Hosts the Cocos game as the main activity and adds platform glue around it. onCreate configures
 * the engine, drops a duplicate launch, then stacks a static splash image and an animated
 * SplashView over the game and registers the JS bridge; hideSplash later hides both overlays on
 * the UI thread. lockOrientation keeps the last orientation in a field that onConfigurationChanged
 * also updates, so a request for the mode already in effect is skipped. Activity results go to
 * ImagePicker and FacebookLogin, permission results to permissionCallback, and a share receiver is
 * registered in onResume and removed in onPause.
 */
package com.mitarix.piuu;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.GlobalObject;
import com.cocos.lib.Utils;
import com.nlq.yqh.gjw.R;
import com.mitarix.piuu.bridge.JsBridgeRouter;
import com.mitarix.piuu.bridge.ShareReceiver;
import com.mitarix.piuu.photo.FacebookLogin;
import com.mitarix.piuu.photo.ImagePicker;
import com.mitarix.piuu.photo.PermissionHelper;
import com.mitarix.piuu.photo.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;

import strings.cipher.runtime.StringCipher;

public class CoreActivity extends CocosActivity {

    /**
     * Assigned as the last step of onCreate; SplashView's timer reads it to reach the UI thread
     * and does nothing while it is null.
     */
    public static CoreActivity instance;
    /**
     * Static, so hideSplash can reach the overlay built by createSplash; a later onCreate replaces
     * it.
     */
    private static SplashView splashView;

    /**
     * onRequestPermissionsResult reports every outcome through this, so it must be set before
     * permissions are requested.
     */
    public PermissionHelper.PermissionCallback permissionCallback;

    /**
     * Holds Configuration values, 2 for landscape and 1 for portrait, or 3 after a user-setting
     * request; -1 until anything is recorded.
     */
    private int orientation = -1;
    private ImageView splashImage = null;
    private CoreActivity activity;
    private ShareReceiver shareReceiver;

    /**
     * Finishes the activity and returns true only when it is not the root of its task and its
     * intent has both the decoded category and the decoded action; any exception yields false, so
     * the launch goes on.
     */
    private boolean handleDuplicateLaunch() {
        try {
            if (!isTaskRoot()) {
                Intent intent        = getIntent();
                String action        = intent.getAction();
                String category      = StringCipher.decode("14363d86846c92b2467e1f14f2b26acfc84230f3cdab1f268985a526af3fc14ef31de5c657fae61dea6ebd56c812545e");
                String launchAction  = StringCipher.decode("2e80b670524fef1d57b1989df5397eb352fde7142e4f81f2eddfe6a5867f6a64");
                if (intent.hasCategory(category) && launchAction.equals(action)) {
                    finish();
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void createSplash() {
        splashView                              = new SplashView(this);
        FrameLayout.LayoutParams layoutParams   = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(splashView, layoutParams);
        splashView.startAnimation();
    }

    /**
     * Maps a request code to an orientation and records the result: 1 requests sensor landscape
     * and stores 2, 2 requests sensor portrait and stores 1, 3 requests the user setting and
     * stores 3. For example, setLandscape(true) passes 1, and if orientation is already 2 nothing
     * is requested. Other codes and a null activity change nothing; the return is always 0.
     */
    private int lockOrientation(int orient) {
        if (activity == null) {return 0;}
        if (orient == 1) {
            if (orientation == 2) {return 0;}
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            orientation = 2;
        } else if (orient == 2) {
            if (orientation == 1) {return 0;}
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            orientation = 1;
        } else if (orient == 3) {
            if (orientation == 3) {return 0;}
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            orientation = 3;
        }
        return 0;
    }

    /**
     * Stretches splash_bg over the whole window without keeping its aspect ratio.
     */
    private void showSplashImage() {
        splashImage = new ImageView(activity);
        splashImage.setImageResource(R.drawable.splash_bg);

        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);

        FrameLayout.LayoutParams layoutParams   = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(splashImage, layoutParams);
    }

    public void setLandscape(boolean landscape) {
        activity.lockOrientation(landscape ? 1 : 2);
    }

    /**
     * Returns early when onCreate stopped before the overlays were built. The work is posted to
     * the UI thread so callers on other threads can use it; the views are hidden, not removed.
     */
    public void hideSplash() {
        if (activity == null) {return;}
        if (splashImage == null) {return;}
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashImage != null) {
                    splashImage.setVisibility(View.GONE);
                }
                if (splashView != null) {
                    splashView.setVisibility(View.GONE);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Both handlers share one try, so an exception from ImagePicker skips the
            // FacebookLogin forwarding; every exception is swallowed.
            ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
            FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        // Only landscape and portrait are stored, keeping lockOrientation's skip checks in step
        // with the actual screen.
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE || newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = newOrientation;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while CocosActivity's own
        // onCreate runs.
        GlobalObject.setBStr(StringCipher.decode("e17fa3bbdc8de54c51e1973de6d249f691eb4d06f6712153ad1dd091b8aa67b6"));
        super.onCreate(savedInstanceState);
        // Both early returns leave activity and instance null, so no overlays are built and
        // hideSplash returns at once.
        if (handleDuplicateLaunch()) return;
        if (GameApp.skipInit) return;

        activity = this;

        Utils.hideVirtualButton();

        // The image is added first, so the SplashView that createSplash adds afterwards is drawn
        // above it.
        showSplashImage();

        createSplash();


        //Jsbridge 注册
        JsBridgeRouter.getInstance().register(this);

        instance = this;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is held only between resume and
        // pause.
        unregisterReceiver(shareReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When PermissionUtils reports the results as granted, the whole requested list goes to
        // onGranted.
        if (PermissionUtils.isGrantResultGranted(grantResults)) {
            permissionCallback.onGranted(Arrays.asList(permissions));
        } else {
            // Only the first permission's rationale decides the split: if a rationale should be
            // shown, the full list is the second argument of onDenied, otherwise the first, and
            // the other list is empty.
            if (PermissionUtils.shouldShowRationale(this, permissions[0])) {
                permissionCallback.onDenied(new ArrayList<>(), Arrays.asList(permissions));
            } else {
                permissionCallback.onDenied(Arrays.asList(permissions), new ArrayList<>());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The same shared ShareReceiver instance is registered on every resume, with a filter that
        // lists no actions.
        shareReceiver = ShareReceiver.Holder.INSTANCE;
        IntentFilter filter = new IntentFilter();
        this.registerReceiver(shareReceiver, filter);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied again on every focus change, in addition to the call in onCreate.
        Utils.hideVirtualButton();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#setRequestedOrientation(int)
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }
}
