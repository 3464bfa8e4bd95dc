/*
 * Robolectric tests of start-up: GameApp.onCreate makes a user id once and hands it to
 * AppsFlyerLib, CoreActivity builds its splash views and sets the engine key, a launch that is not
 * the task root finishes depending on its intent, and focus and resume hooks act. Every test
 * drives the app through the AppHarness field, using its app and controller fields and its launch,
 * idle and resetPrefs helpers.
 */
package com.mitarix.piuu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.cocos.lib.GlobalObject;
import com.mitarix.piuu.bridge.ShareReceiver;
import com.mitarix.piuu.photo.Prefs;
import com.nlq.yqh.gjw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHarness h = new AppHarness();

    @Test
    public void appStartMakesTheIdOnceAndHandsItToAppsFlyer() {
        GameApp app = (GameApp) h.app;
        // Read before any clearing, so assertNotEquals below shows that onCreate made a new id
        // rather than reading back an old one.
        String before = Prefs.getString(app, GameApp.userIdKey, "");
        AppHarness.resetPrefs();
        // This second preferences file is cleared as well, so the first onCreate starts with
        // nothing stored in either place.
        app.getSharedPreferences("7db8d4a89317cb6a387c0fcc685d286a", 0).edit().clear().commit();

        app.onCreate();
        String id = Prefs.getString(app, GameApp.userIdKey, "");
        assertFalse(id.isEmpty());
        assertNotEquals(before, id);
        assertEquals(id, AppsFlyerLib.getInstance().getCustomerUserId());
        assertTrue(AppsFlyerLib.getInstance().isStarted());

        // Only resetPrefs runs this time, not the clearing of the named file. The id must come
        // back unchanged, so onCreate keeps an existing id instead of making a new one.
        AppHarness.resetPrefs();
        app.onCreate();
        assertEquals(id, Prefs.getString(app, GameApp.userIdKey, ""));
        assertEquals(id, AppsFlyerLib.getInstance().getCustomerUserId());
    }

    @Test
    public void mainScreenShowsSplashAnimationAndMessages() throws Exception {
        CoreActivity activity = h.launch();
        assertSame(activity, CoreActivity.instance);
        // Launch hands this key to the engine's GlobalObject, and it is compared exactly as
        // written.
        assertEquals("e17fa3bbdc8de54c51e1973de6d249f691eb4d06f6712153ad1dd091b8aa67b6", GlobalObject.getBStr());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view holds the static splash image at index 0 and SplashView at index 1.
        // Changing that order breaks these casts.
        ImageView splash = (ImageView) content.getChildAt(0);
        assertEquals(R.drawable.splash_bg, shadowOf(splash.getDrawable()).getCreatedFromResId());
        SplashView splashView = (SplashView) content.getChildAt(1);
        AnimationDrawable frames = (AnimationDrawable) splashView.imageView.getDrawable();
        // Ten frames: index 9 comes from l_9, the first frame lasts 120 ms, and the animation is
        // already running after launch.
        assertEquals(10, frames.getNumberOfFrames());
        assertEquals(R.drawable.l_9, shadowOf(frames.getFrame(9)).getCreatedFromResId());
        assertEquals(120, frames.getDuration(0));
        assertTrue(frames.isRunning());

        TextView text = splashView.findViewById(R.id.text);
        // The message text arrives later. The loop polls up to 100 times, 20 ms apart, about 2 s
        // in all, runs the main looper each time and stops as soon as text appears.
        for (int i = 0; i < 100 && text.getText().length() == 0; i++) {
            Thread.sleep(20);
            AppHarness.idle();
        }
        assertEquals("7093731b54c0a52a01085e3c78832d0caf382230f3651290918a51809364caa6", text.getText().toString());
    }

    @Test
    public void duplicateLaunchFinishesOnlyWithTheNamedCategoryAndAction() {
        // The launch is finished only when it carries both this action and this category. The
        // second launch below has the action alone, so it stays and becomes CoreActivity.instance.
        Intent intent = new Intent("2e80b670524fef1d57b1989df5397eb352fde7142e4f81f2eddfe6a5867f6a64")
                .addCategory("14363d86846c92b2467e1f14f2b26acfc84230f3cdab1f268985a526af3fc14ef31de5c657fae61dea6ebd56c812545e");
        ActivityController<CoreActivity> duplicate = Robolectric.buildActivity(CoreActivity.class, intent);
        // Not being the task root makes this look like a second copy started on top of an existing
        // task.
        shadowOf(duplicate.get()).setIsTaskRoot(false);
        duplicate.create();
        assertTrue(duplicate.get().isFinishing());
        // A duplicate that finishes must not replace the static instance.
        assertNotSame(duplicate.get(), CoreActivity.instance);

        ActivityController<CoreActivity> other = Robolectric.buildActivity(CoreActivity.class,
                new Intent("2e80b670524fef1d57b1989df5397eb352fde7142e4f81f2eddfe6a5867f6a64"));
        shadowOf(other.get()).setIsTaskRoot(false);
        other.create();
        assertFalse(other.get().isFinishing());
        assertSame(other.get(), CoreActivity.instance);
    }

    @Test
    public void focusHidesNavigationAndResumeRegistersShareReceiver() {
        CoreActivity activity = h.launch();
        View decor = activity.getWindow().getDecorView();
        // Cleared first, so a navigation flag seen after focus can only come from the focus
        // handler.
        decor.setSystemUiVisibility(0);
        h.controller.windowFocusChanged(true);
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The shared ShareReceiver instance is registered while the activity is resumed, removed
        // on pause and added again on resume.
        assertTrue(registered());
        h.controller.pause();
        assertFalse(registered());
        h.controller.resume();
        assertTrue(registered());
    }

    /**
     * Compares by identity with ShareReceiver.Holder.INSTANCE, so any other registered receiver
     * does not count.
     */
    private boolean registered() {
        for (ShadowApplication.Wrapper w : shadowOf(h.app).getRegisteredReceivers()) {
            if (w.broadcastReceiver == ShareReceiver.Holder.INSTANCE) {
                return true;
            }
        }
        return false;
    }
}
