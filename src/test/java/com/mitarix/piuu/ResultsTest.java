/*
 * Tests the calls that finish only after another activity returns: album picking, runtime
 * permission requests, the settings screen and Facebook login. Each test starts the call through
 * AppHarness and takes the intent started for a result from the Robolectric shadow. It feeds a
 * chosen result back with receiveResult and then reads the reply, which arrives only after that
 * result. Prefs are reset before each launch so that remembered answers, such as an earlier
 * refusal, do not leak in from another test.
 */
package com.mitarix.piuu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.login.LoginManager;
import com.mitarix.piuu.photo.ImagePicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    static final String PERMISSIONS = "d728e8bcec51806994141039263e860b";
    static final String CAMERA_ACTION = "8f8897c9c3d0c38399b589d107d511fa82559a89819005836b8879fedae92021";
    static final String CAMERA = "e79605efc8df39df288f897fefecf1dd90526ed055a8a39430eda8e55a1d12192aab98ed0ed77fcc57b34bae02a7d402";
    static final String STORAGE_ACTION = "94e59db82ef5c26f6af9e2b52769b1da";
    static final String STORAGE = "e79605efc8df39df288f897fefecf1dd685de951a9178db32f2a7c07d3367c26";
    static final String REFUSED_BEFORE = "d9a142596ed5dfa2935a30692a1588e8";
    static final String GRANTED = "7e68aa3277bd8f408c7d10eb64a953f9";
    static final String STATUS = "8f6550e8c1827fdad99d013db3e3db37";

    private final AppHarness h = new AppHarness();
    private CoreActivity activity;

    @Before
    public void launch() {
        AppHarness.resetPrefs();
        activity = h.launch();
    }

    /** Asks for an album pick of the given size, keepOriginal false; returns the callback id. */
    private String albumPick(int width, int height) throws Exception {
        return h.call("656e7036451539bb772ddfb8a6ebbba5", AppHarness.ACTION, "20db6f724689e4793a700290901e781c",
                "2637ff57e4d78d04d6fd00bd2ac9a500", 3, "9dbd726ad93b53ffd3c62bf06f901c09", width,
                "940e909a9564b1bdff9cfc2167489ec0", height, "b5a21ccf4b57576ffbf290c56cadccfb", false);
    }

    @Test
    public void albumPickStartsWithTheCallersSize() throws Exception {
        albumPick(200, 100);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 marks the pick, and the requested size is held in ImagePicker's static
        // maxWidth and maxHeight.
        assertEquals(1, pick.requestCode);
        assertEquals("2e80b670524fef1d57b1989df5397eb381d912be0798d159ae899117a906ce17", pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(200, ImagePicker.maxWidth);
        assertEquals(100, ImagePicker.maxHeight);
    }

    @Test
    public void albumPickWithoutSizeRepliesWithThePickedFile() throws Exception {
        File picture = new File(h.app.getFilesDir(), "picked.jpg");
        Files.write(picture.toPath(), "jpeg".getBytes());
        // A zero size is passed here, and the reply's data carries the picked path unchanged.
        String id = albumPick(0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The result data is a plain file path parsed as a Uri, not a content Uri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture.getPath())));
        JSONObject reply = h.reply(id);
        assertTrue(reply.getBoolean(AppHarness.SUCCESS));
        assertEquals(picture.getPath(), reply.getJSONObject(AppHarness.DATA).getString("593cbb9c69cf7cd825f9b007634ca3be"));
    }

    private JSONObject permissionResult(String action, String permission, int grant) throws Exception {
        String id = h.call(PERMISSIONS, AppHarness.ACTION, action);
        // No reply is sent while the permission request is open; it waits for the result fed
        // below.
        assertNull(h.reply(id, 50));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // requestPermissions starts an activity for a result, so the shadow records it with
        // request code 22 and the permission names as an extra.
        assertEquals(22, request.requestCode);
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[]{permission}, names);
        // The result mirrors the platform's: the same names and one grant value per name, 0 for
        // granted and -1 for denied.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
        return h.reply(id);
    }

    @Test
    public void permissionRequestsReplyGrantedRefusedOrForbidden() throws Exception {
        JSONObject reply = permissionResult(CAMERA_ACTION, CAMERA, 0);
        assertTrue(reply.getBoolean(AppHarness.SUCCESS));
        // A grant gives success, a message made of the permission plus a fixed suffix, and granted
        // true.
        assertEquals(CAMERA + "6d2bd2c567496b1f760e2ea628d97605", reply.getString(AppHarness.MESSAGE));
        assertTrue(reply.getJSONObject(AppHarness.DATA).getBoolean(GRANTED));

        reply = permissionResult(STORAGE_ACTION, STORAGE, -1);
        assertFalse(reply.getBoolean(AppHarness.SUCCESS));
        assertEquals(STORAGE + "43c16d217ded5933097f24fe466f41af", reply.getString(AppHarness.MESSAGE));
        // The first storage denial reports no earlier refusal; the second, with the same setup,
        // reports one, so the refusal is remembered between calls.
        assertFalse(reply.getJSONObject(AppHarness.DATA).getBoolean(REFUSED_BEFORE));
        reply = permissionResult(STORAGE_ACTION, STORAGE, -1);
        assertTrue(reply.getJSONObject(AppHarness.DATA).getBoolean(REFUSED_BEFORE));

        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // When the system would show a rationale, a denial gets a different message suffix and
        // neither flag is set.
        reply = permissionResult(CAMERA_ACTION, CAMERA, -1);
        assertEquals(CAMERA + "732a06b4eb41f8e6c9ebeccabb092f36", reply.getString(AppHarness.MESSAGE));
        assertFalse(reply.getJSONObject(AppHarness.DATA).getBoolean(REFUSED_BEFORE));
        assertFalse(reply.getJSONObject(AppHarness.DATA).getBoolean(GRANTED));

        shadowOf(h.app).grantPermissions(CAMERA);
        // Once the permission is held, the reply arrives without any result being fed, with a
        // message of its own and granted true.
        reply = h.reply(h.call(PERMISSIONS, AppHarness.ACTION, CAMERA_ACTION));
        assertEquals("321b595e9a9c089c2d099373918d72a9", reply.getString(AppHarness.MESSAGE));
        assertTrue(reply.getJSONObject(AppHarness.DATA).getBoolean(GRANTED));
    }

    @Test
    public void settingsActionOpensThisAppsDetails() throws Exception {
        assertTrue(h.reply(h.call(PERMISSIONS, AppHarness.ACTION, "72cc61774c04791092c303eafc13ea3d"))
                .getBoolean(AppHarness.SUCCESS));
        // The action starts an ordinary activity on the application, whose action and data string
        // are checked as fixed values.
        Intent settings = shadowOf(h.app).getNextStartedActivity();
        assertEquals("e67eb343cb8a2d0e7b1fdcd3f05421304ef5c0bdd1b1153ee05ae5fbdcffa47501020c849f29eef805d5a0584b21e6bd", settings.getAction());
        assertEquals("4940e109e120869c6efbe34855e87577:com.nlq.yqh.gjw", settings.getDataString());
    }

    private JSONObject login(int resultCode, Intent result) throws Exception {
        String id = h.call("dc065f277873f3c8c6b46d075f310629", AppHarness.ACTION,
                "e78b830d83990acf8c27d3b66982709afdf8e2e5e136ba15a7b756b270c23681");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        return h.reply(id);
    }

    @Test
    public void facebookLoginRepliesFromTheLoginResult() throws Exception {
        // The SDK is first initialized through the bridge, since launch cleared it; its reply is
        // consumed, so the login reply is the next one.
        h.reply(h.call(BridgeTest.COMMANDS, AppHarness.ACTION, "4d3e69fdad1bbf68fd00ffcaa8d22b4c"));
        JSONObject reply = login(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "42")
                .putExtra(LoginManager.EXTRA_TOKEN, "token-1").putExtra(LoginManager.EXTRA_APPLICATION_ID, "app-7"));
        assertTrue(reply.getBoolean(AppHarness.SUCCESS));
        JSONObject data = reply.getJSONObject(AppHarness.DATA);
        // A result with user id, token and application id gives status 1 and copies each of them
        // into data.
        assertEquals("1", data.getString(STATUS));
        assertEquals("42", data.getString("id"));
        assertEquals("token-1", data.getString("c7fa6513fa1ca9e92cb226f9e69fe509"));
        assertEquals("app-7", data.getString("rd21fb99"));

        reply = login(Activity.RESULT_CANCELED, null);
        assertFalse(reply.getBoolean(AppHarness.SUCCESS));
        // Cancelling gives success false and status 2; an OK result without extras gives status 3.
        assertEquals("2", reply.getJSONObject(AppHarness.DATA).getString(STATUS));

        reply = login(Activity.RESULT_OK, new Intent());
        assertEquals("3", reply.getJSONObject(AppHarness.DATA).getString(STATUS));
    }
}
