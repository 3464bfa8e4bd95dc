/*
 * Drives the app under Robolectric the way the game script would. launch resets static SDK state
 * and captures every outgoing bridge reply in a queue. send and call push envelopes in and run the
 * main looper, and reply pulls the answers back out. Callback ids are numbered per harness, and
 * replies must be read in the order they arrive or reply fails.
 */
package com.mitarix.piuu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cocos.lib.JsbBridge;
import com.facebook.FacebookSdk;
import com.mitarix.piuu.photo.FacebookLogin;
import com.mitarix.piuu.photo.Prefs;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Launches the app as Android does (the manifest's launcher activity) and plays the game script:
 * calls go in through JsbBridge.callByScript, replies come back through JsbBridge.sendToScript.
 */
public class AppHarness {
    /**
     * COMMAND and PARAMS are the envelope keys that call builds; SUCCESS, MESSAGE and DATA are the
     * keys read from replies, and ACTION is a params key the tests pass.
     */
    public static final String COMMAND = "e4b029f17a88d84961714613ef1eca24";
    public static final String PARAMS = "dc470ba31ccf63c28df1402a7913ad31";
    public static final String SUCCESS = "6d2bd2c567496b1f760e2ea628d97605";
    public static final String MESSAGE = "4354b781ab4db4e59bcc59e3adb418f6";
    public static final String DATA = "f0a13d25dbc16fe33d8a02415e2d7f30";
    public static final String ACTION = "561c8bc4acb046bcc55e58a5a314da82";

    /**
     * Filled by the script listener with id, json pairs; AppRunner reads it directly.
     */
    public final LinkedBlockingQueue<String[]> replies = new LinkedBlockingQueue<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<CoreActivity> controller;
    public CoreActivity activity;
    private int nextId;

    public CoreActivity launch() {
        // Cleared so that state left by an earlier launch in this process does not carry over to
        // this one.
        setStatic(FacebookLogin.class, "instance", null);
        setStatic(FacebookSdk.class, "initialized", false);
        // The listener is set before the activity is built, so replies sent during startup are
        // queued too.
        JsbBridge.setScriptListener((id, json) -> replies.add(new String[]{id, json}));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(CoreActivity.class, launch).setup();
        activity = controller.get();
        return activity;
    }

    /** Sends one envelope; returns its callback id. */
    public String send(String envelope) {
        // Ids run cb1, cb2 and so on for this harness; idle then runs the main-looper work the
        // call posted.
        String id = "cb" + (++nextId);
        JsbBridge.callByScript(id, envelope);
        idle();
        return id;
    }

    /** Calls command with params given as key, value pairs; returns the callback id. */
    public String call(String command, Object... keyValues) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return send(new JSONObject().put(COMMAND, command).put(PARAMS, params).toString());
    }

    /** The next reply, which must carry id; null when none comes within the time. */
    public JSONObject reply(String id, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so even a zero wait idles and polls once; every 20 ms poll follows an idle,
        // so posted replies get a chance to be sent.
        do {
            idle();
            String[] r = replies.poll(20, TimeUnit.MILLISECONDS);
            if (r != null) {
                // Replies must come in order: one for another id fails the test instead of being
                // skipped.
                if (!r[0].equals(id)) {
                    throw new AssertionError("reply for " + r[0] + " while waiting for " + id);
                }
                return new JSONObject(r[1]);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public JSONObject reply(String id) throws Exception {
        JSONObject r = reply(id, 2000);
        if (r == null) {
            throw new AssertionError("no reply for " + id);
        }
        return r;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the SharedPreferences that Prefs caches for the whole process. */
    public static void resetPrefs() {
        setStatic(Prefs.class, "prefs", null);
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // Wrapped as an AssertionError, so a renamed or missing field fails the test instead
            // of being ignored.
            throw new AssertionError(e);
        }
    }
}
