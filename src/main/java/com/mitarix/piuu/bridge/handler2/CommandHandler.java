/*
 * Answers commands sent over the bridge, picking an action by comparing the action field with a
 * series of encoded names. Most branches act on the app or on device services and report success
 * at once through the callback, with an optional map of return values. The upload branch reports
 * later, from the uploader's own callback. An unrecognised action is reported as a failure, and
 * one reserved action falls through to the shared reply at the end.
 */
package com.mitarix.piuu.bridge.handler2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.mitarix.piuu.CoreActivity;
import com.mitarix.piuu.GameApp;
import com.mitarix.piuu.bridge.handler.BaseHandler;
import com.mitarix.piuu.bridge.handler.BridgeHandler.HandlerCallback;
import com.mitarix.piuu.photo.FacebookLogin;
import com.mitarix.piuu.photo.Prefs;
import com.mitarix.piuu.photo.ScreenAwake;
import com.mitarix.piuu.photo.Uploader;

import java.util.HashMap;
import java.util.Map;

import strings.cipher.runtime.StringCipher;

public class CommandHandler extends BaseHandler {

    @Override
    public void handle(Context mainActivity, Map<String, Object> jsonFields, final HandlerCallback callback) {
        // The action field must be present: a missing value fails on the first equals call.
        final String action = (String) jsonFields.get(StringCipher.decrypt("561c8bc4acb046bcc55e58a5a314da82"));
        if (action.equals(StringCipher.decrypt("5652ee2f575cfdb7bb443512740d0841f31de5c657fae61dea6ebd56c812545e"))) {
            Map<String, Object> returnValues = new HashMap<>();
            // Defaults to an empty string when no user id has been stored.
            String userId = Prefs.getString(mainActivity, GameApp.userIdKey, "");
            returnValues.put(StringCipher.decrypt("1c932c9021d38dd43d0c5a312677a7aa"), userId);
            returnValues.put(StringCipher.decrypt("1743081657840629458e80469d9b68d0"), StringCipher.decrypt("500d54e3c9a3625d38029b7282699dd6"));
            returnValues.put(StringCipher.decrypt("b800ff2189a11d89168be90d8555d6e7"), StringCipher.decrypt("9c2f2a3f820416ded6cd52d05acb3217"));
            // The same stored user id is repeated under this key. The platform API level goes in
            // as a decimal string, for example "33".
            returnValues.put("id", Prefs.getString(mainActivity, GameApp.userIdKey, ""));
            returnValues.put("v", Integer.toString(Build.VERSION.SDK_INT));
            callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), returnValues);
            return;
        } else if (action.equals(StringCipher.decrypt("a9d5fa253baa56a662ec9b7865cd773f"))) {
            // The field must be present, since unboxing a missing value throws. Orientation is
            // only changed when the context is an Activity.
            boolean landscape = (Boolean) jsonFields.get(StringCipher.decrypt("edd9fbc1c7af5e28119a9722ff32a737"));
            if (mainActivity instanceof Activity) {
                ((CoreActivity) mainActivity).setLandscape(landscape);
            }
            callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            return;
        } else if (action.equals(StringCipher.decrypt("4d3e69fdad1bbf68fd00ffcaa8d22b4c"))) {
            // Uses the static activity instance rather than the passed context, so that instance
            // must already be set.
            FacebookLogin.getInstance().startLogin(CoreActivity.instance);
            callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            return;
        } else if (action.equals(StringCipher.decrypt("5136fb2af13b2eba84d8f86e9680218f"))) {
            boolean lock = (Boolean) jsonFields.get(StringCipher.decrypt("1c743856d564e119c80e940cdad6858e"));
            // The context must be an Activity here; both branches report the same success reply.
            Activity activity = (Activity) mainActivity;
            if (lock) {
                ScreenAwake.keepScreenOn(activity);
                callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            } else {
                ScreenAwake.allowScreenOff(activity);
                callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            }
            return;
        } else if (action.equals(StringCipher.decrypt("97e36b5d4b62ac7329181631d80d4c10"))) {
            Map<String, Object> returnValues = new HashMap<>();
            returnValues.put(StringCipher.decrypt("b800ff2189a11d89168be90d8555d6e7"), StringCipher.decrypt("9c2f2a3f820416ded6cd52d05acb3217"));
            callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), returnValues);
            return;
        } else if (action.equals(StringCipher.decrypt("d0f1a6e73fb1e2fd2cdf5eab931befb4"))) {
            String url = (String) jsonFields.get(StringCipher.decrypt("8d29ee42b2a5c773c98ca665b3d4a6f4"));
            final String path = (String) jsonFields.get(StringCipher.decrypt("593cbb9c69cf7cd825f9b007634ca3be"));
            // Without a path no upload starts and no reply is sent for this command.
            if (path != null) {
                Uploader.upload(url, path, new Uploader.UploadCallback() {
                    @Override
                    public void onResult(String path, String result, int errorCode) {
                        Map<String, Object> data = new HashMap<>();
                        data.put(StringCipher.decrypt("ab33e37478a28e7048ef6fcb50327e10"), result);
                        data.put(StringCipher.decrypt("593cbb9c69cf7cd825f9b007634ca3be"), path);
                        // Success means an error code of zero; the code itself is sent as the
                        // message string, alongside the upload result and the path.
                        callback.onResult(errorCode == 0, errorCode + "", data);
                    }
                });
            }
            return;
        } else if (action.equals(StringCipher.decrypt("727c978160ec73f9b0be6e83a5249aa9"))) {
            CoreActivity.instance.hideSplash();
            callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            return;
        } else if (action.equals(StringCipher.decrypt("1743081657840629458e80469d9b68d0"))) {
            Map<String, Object> returnValues = new HashMap<>();
            returnValues.put(StringCipher.decrypt("eb8351b6725a7105380396002bcb8fc0"), StringCipher.decrypt("500d54e3c9a3625d38029b7282699dd6"));
            callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), returnValues);
            return;
        } else if (action.equals(StringCipher.decrypt("27f3c833d3d18657d580c6027f1c9368"))) {
            String text = (String) jsonFields.get(StringCipher.decrypt("111d79376cce71d4f01d9ca4f7a9c27b"));
            ((ClipboardManager) mainActivity.getSystemService(StringCipher.decrypt("41c1de03636950f4cc43eee4e8a779b4"))).setPrimaryClip(ClipData.newPlainText(StringCipher.decrypt("0387b38669c1155cf8ba317ee3f83758"), text));
            callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            return;
        } else if (!action.equals(StringCipher.decrypt("85e7e0f386c18690fcba0e004dfeabd7"))) {
            callback.onResult(false, StringCipher.decrypt("732a06b4eb41f8e6c9ebeccabb092f36"), null);
            return;
        }
        // Reached only for the action tested on the line above; it replies with false under a key
        // of the same name.
        Map<String, Object> returnValues = new HashMap<>();
        returnValues.put(StringCipher.decrypt("85e7e0f386c18690fcba0e004dfeabd7"), false);
        callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), returnValues);
    }
}
