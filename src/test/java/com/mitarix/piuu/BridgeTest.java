/*
 * End-to-end tests of the bridge command dispatch. Each test launches the real activity and sends
 * JSON envelopes through AppHarness. It then checks both the reply and its visible effect on the
 * activity, the window, the SDK or a mock HTTP server. The command helper covers the common case
 * of one command name with an action and extra params, and waits for its single reply, so tests
 * read replies in call order.
 */
package com.mitarix.piuu;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.mitarix.piuu.photo.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * COMMANDS is shared with ResultsTest, which sends it to run the SDK initialization action
     * before logging in.
     */
    static final String COMMANDS = "be8bef329547b43574ff9ae01df94339";
    static final String OK = "6d2bd2c567496b1f760e2ea628d97605";
    static final String VERSION_KEY = "b800ff2189a11d89168be90d8555d6e7";
    static final String VERSION = "9c2f2a3f820416ded6cd52d05acb3217";
    static final String CHANNEL = "500d54e3c9a3625d38029b7282699dd6";
    static final String FLAG_QUERY = "85e7e0f386c18690fcba0e004dfeabd7";
    static final String UPLOAD = "d0f1a6e73fb1e2fd2cdf5eab931befb4";
    static final String URL = "8d29ee42b2a5c773c98ca665b3d4a6f4";
    static final String PATH = "593cbb9c69cf7cd825f9b007634ca3be";
    static final String RESULT = "ab33e37478a28e7048ef6fcb50327e10";

    private final AppHarness h = new AppHarness();
    private CoreActivity activity;

    @Before
    public void launch() {
        activity = h.launch();
    }

    private JSONObject command(String action, Object... more) throws Exception {
        // Prepends the ACTION pair to the extra pairs, so more must alternate String key and
        // value, just as in AppHarness.call.
        return h.reply(h.call(COMMANDS, Stream.concat(Stream.of(AppHarness.ACTION, action), Arrays.stream(more)).toArray()));
    }

    @Test
    public void replyCarriesTheThreeKeysUnderTheCallId() throws Exception {
        String id = h.call(COMMANDS, AppHarness.ACTION, "97e36b5d4b62ac7329181631d80d4c10");
        JSONObject reply = h.reply(id);
        // Exactly three keys: the success flag, the message and the data object, with nothing else
        // added.
        assertEquals(3, reply.length());
        assertTrue(reply.getBoolean(AppHarness.SUCCESS));
        assertEquals(OK, reply.getString(AppHarness.MESSAGE));
        assertEquals(VERSION, reply.getJSONObject(AppHarness.DATA).getString(VERSION_KEY));
    }

    @Test
    public void malformedEnvelopeOrUnknownCommandGetsNoReply() throws Exception {
        // Input that is not JSON, an envelope without params and an unknown command name are all
        // dropped without a reply within 100 ms.
        assertNull(h.reply(h.send("not json"), 100));
        assertNull(h.reply(h.send("{\"" + AppHarness.COMMAND + "\":\"" + COMMANDS + "\"}"), 100));
        assertNull(h.reply(h.call("00000000000000000000000000000000", AppHarness.ACTION, FLAG_QUERY), 100));
        // A valid call afterwards still succeeds, so the bad envelopes left the bridge usable.
        assertTrue(command(FLAG_QUERY).getBoolean(AppHarness.SUCCESS));
    }

    @Test
    public void launchInfoVersionAndChannelCarryTheirValues() throws Exception {
        // The user id is stored in Prefs during launch, so it is already non-empty before any
        // call.
        String userId = Prefs.getString(h.app, GameApp.userIdKey, "");
        assertFalse(userId.isEmpty());
        JSONObject data = command("5652ee2f575cfdb7bb443512740d0841f31de5c657fae61dea6ebd56c812545e")
                .getJSONObject(AppHarness.DATA);
        // The same stored id appears under two keys of the launch data.
        assertEquals(userId, data.getString("1c932c9021d38dd43d0c5a312677a7aa"));
        assertEquals(userId, data.getString("id"));
        assertEquals(CHANNEL, data.getString("1743081657840629458e80469d9b68d0"));
        assertEquals(VERSION, data.getString(VERSION_KEY));
        assertEquals("35", data.getString("v"));

        data = command("1743081657840629458e80469d9b68d0").getJSONObject(AppHarness.DATA);
        assertEquals(CHANNEL, data.getString("eb8351b6725a7105380396002bcb8fc0"));
    }

    @Test
    public void landscapeLockRepliesOnceAndFollowsTheStoredState() throws Exception {
        String landscape = "a9d5fa253baa56a662ec9b7865cd773f";
        String flag = "edd9fbc1c7af5e28119a9722ff32a737";
        // With the flag true, the lock requests sensor landscape; the reply has no data, and a
        // second reply for the same id never comes.
        String id = h.call(COMMANDS, AppHarness.ACTION, landscape, flag, true);
        JSONObject reply = h.reply(id);
        assertTrue(reply.getBoolean(AppHarness.SUCCESS));
        assertFalse(reply.has(AppHarness.DATA));
        assertNull(h.reply(id, 100));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // False switches the request to sensor portrait.
        command(landscape, flag, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the activity gets a landscape configuration, asking for the lock again leaves the
        // requested orientation at sensor portrait.
        h.controller.configurationChange(rotated);
        command(landscape, flag, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void screenFacebookSplashAndFlagActions() throws Exception {
        String keep = "5136fb2af13b2eba84d8f86e9680218f";
        String lock = "1c743856d564e119c80e940cdad6858e";
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue(command(keep, lock, true).getBoolean(AppHarness.SUCCESS));
        // Masking with the flag checks only the keep-screen-on bit, whatever other window flags
        // are set.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        command(keep, lock, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);

        assertTrue(command("4d3e69fdad1bbf68fd00ffcaa8d22b4c").getBoolean(AppHarness.SUCCESS));
        // This action initializes the Facebook SDK, whose flag launch had reset to false.
        assertTrue(FacebookSdk.isInitialized());

        assertTrue(command("727c978160ec73f9b0be6e83a5249aa9").getBoolean(AppHarness.SUCCESS));
        // An extra looper pass runs any work the action posted before the first two children of
        // the content view are checked as GONE.
        AppHarness.idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());
        assertEquals(View.GONE, content.getChildAt(1).getVisibility());

        JSONObject reply = command(FLAG_QUERY);
        assertFalse(reply.getJSONObject(AppHarness.DATA).getBoolean(FLAG_QUERY));

        // An unknown action still gets a reply, with success false and a fixed message, unlike an
        // unknown command, which gets none.
        reply = command("not an action");
        assertFalse(reply.getBoolean(AppHarness.SUCCESS));
        assertEquals("732a06b4eb41f8e6c9ebeccabb092f36", reply.getString(AppHarness.MESSAGE));
    }

    @Test
    public void uploadRepliesWithTheServerCodeAndResult() throws Exception {
        File file = new File(h.app.getFilesDir(), "save.dat");
        Files.write(file.toPath(), "payload".getBytes());
        try (MockWebServer server = new MockWebServer()) {
            // Three responses are served in order: code 0 with a URL, code 3 with a URL, then an
            // HTTP 502 with an HTML body.
            server.enqueue(new MockResponse().setBody("{\"bf41b17a2d8318f99d062c377c12a938\":0,\"" + URL + "\":\"stored/1\"}"));
            server.enqueue(new MockResponse().setBody("{\"bf41b17a2d8318f99d062c377c12a938\":3,\"" + URL + "\":\"stored/2\"}"));
            server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
            // Port 0 binds any free loopback port, which url then names.
            server.start(java.net.InetAddress.getLoopbackAddress(), 0);
            String url = server.url("/upload").toString();

            // Code 0 means success: the message is the code as text, and data carries the server's
            // URL value as the result plus the uploaded file's path.
            JSONObject reply = command(UPLOAD, URL, url, PATH, file.getPath());
            assertTrue(reply.getBoolean(AppHarness.SUCCESS));
            assertEquals("0", reply.getString(AppHarness.MESSAGE));
            assertEquals("stored/1", reply.getJSONObject(AppHarness.DATA).getString(RESULT));
            assertEquals(file.getPath(), reply.getJSONObject(AppHarness.DATA).getString(PATH));
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            // The file's bytes arrive as the raw POST body.
            assertEquals("payload", request.getBody().readUtf8());

            reply = command(UPLOAD, URL, url, PATH, file.getPath());
            // A nonzero server code fails the call, keeps the code as the message and leaves the
            // result empty, even though the server sent one.
            assertFalse(reply.getBoolean(AppHarness.SUCCESS));
            assertEquals("3", reply.getString(AppHarness.MESSAGE));
            assertEquals("", reply.getJSONObject(AppHarness.DATA).getString(RESULT));

            reply = command(UPLOAD, URL, url, PATH, file.getPath());
            assertFalse(reply.getBoolean(AppHarness.SUCCESS));
            // A non-JSON error page and, below, a refused connection both give the message 101.
            assertEquals("101", reply.getString(AppHarness.MESSAGE));

            server.shutdown();
            reply = command(UPLOAD, URL, url, PATH, file.getPath());
            assertEquals("101", reply.getString(AppHarness.MESSAGE));
        }
        // A missing file with an unreachable URL gets no reply within 300 ms.
        assertNull(h.reply(h.call(COMMANDS, AppHarness.ACTION, UPLOAD, URL, "http://127.0.0.1:1/",
                PATH, file.getPath() + ".missing"), 300));
    }
}
