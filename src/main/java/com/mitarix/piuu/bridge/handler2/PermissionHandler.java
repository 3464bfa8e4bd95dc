/*
 * Turns a script action into a runtime permission request or a jump to the app settings, and
 * reports the outcome as a map of two boolean flags. handle picks the permission string for two
 * actions. For a third action it opens the app settings and replies at once, and it ignores any
 * other action without replying. requestPermission gives PermissionHelper a callback whose
 * branches fill the two flags differently and record in Prefs, keyed by the action name, that this
 * action has been refused.
 */
package com.mitarix.piuu.bridge.handler2;

import android.content.Context;

import com.mitarix.piuu.GameApp;
import com.mitarix.piuu.bridge.handler.BaseHandler;
import com.mitarix.piuu.bridge.handler.BridgeHandler;
import com.mitarix.piuu.photo.PermissionHelper;
import com.mitarix.piuu.photo.Prefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import strings.cipher.runtime.StringCipher;

public class PermissionHandler extends BaseHandler {

    /**
     * action is also the Prefs key, so each action keeps its own refused-before flag.
     */
    private void requestPermission(Context ctx, String permission, String action, BridgeHandler.HandlerCallback callback) {
        PermissionHelper.requestPermission(ctx, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(List<String> grantedPermission) {
                Map<String, Object> map = new HashMap<>();
                map.put(StringCipher.decrypt("d9a142596ed5dfa2935a30692a1588e8"), false);
                map.put(StringCipher.decrypt("7e68aa3277bd8f408c7d10eb64a953f9"), true);
                // Only the first granted entry is named in the message.
                callback.onResult(true, grantedPermission.get(0) + StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), map);
            }

            @Override
            public void onDenied(List<String> refusedPermission, List<String> forbiddenPermission) {
                // With no refused entries, the reply names the first forbidden entry and sets both
                // flags to false.
                if (refusedPermission.size() == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(StringCipher.decrypt("d9a142596ed5dfa2935a30692a1588e8"), false);
                    map.put(StringCipher.decrypt("7e68aa3277bd8f408c7d10eb64a953f9"), false);
                    callback.onResult(false, forbiddenPermission.get(0) + StringCipher.decrypt("732a06b4eb41f8e6c9ebeccabb092f36"), map);
                } else {
                    // The first flag starts as true but is reset to false unless Prefs already
                    // holds a refusal for this action. Example: on the first refusal Prefs reads
                    // false, the flag becomes false, and true is stored. On a later refusal Prefs
                    // reads true and the flag stays true.
                    Map<String, Object> map = new HashMap<>();
                    map.put(StringCipher.decrypt("d9a142596ed5dfa2935a30692a1588e8"), true);
                    map.put(StringCipher.decrypt("7e68aa3277bd8f408c7d10eb64a953f9"), false);
                    boolean refused = Prefs.getBoolean(GameApp.instance, action, false);
                    if (!refused) {
                        map.put(StringCipher.decrypt("d9a142596ed5dfa2935a30692a1588e8"), false);
                    }
                    // Written after the read, so the current refusal only affects later requests.
                    Prefs.putBoolean(GameApp.instance, action, true);
                    callback.onResult(false, refusedPermission.get(0) + StringCipher.decrypt("43c16d217ded5933097f24fe466f41af"), map);
                }
            }

            @Override
            public void onResult(boolean grant) {
                if (grant) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(StringCipher.decrypt("d9a142596ed5dfa2935a30692a1588e8"), false);
                    map.put(StringCipher.decrypt("7e68aa3277bd8f408c7d10eb64a953f9"), true);
                    callback.onResult(true, StringCipher.decrypt("321b595e9a9c089c2d099373918d72a9"), map);
                }
            }
        }, permission);
    }

    @Override
    public void handle(Context ctx, Map<String, Object> params, BridgeHandler.HandlerCallback callback) {

        String permission;
        String action = (String) params.get(StringCipher.decrypt("561c8bc4acb046bcc55e58a5a314da82"));

        // Each of the two recognised permission actions picks one permission string, which is
        // passed to requestPermission below.
        if (action.equals(StringCipher.decrypt("8f8897c9c3d0c38399b589d107d511fa82559a89819005836b8879fedae92021"))) {
            permission = StringCipher.decrypt("e79605efc8df39df288f897fefecf1dd90526ed055a8a39430eda8e55a1d12192aab98ed0ed77fcc57b34bae02a7d402");
        } else if (action.equals(StringCipher.decrypt("94e59db82ef5c26f6af9e2b52769b1da"))) {
            permission = StringCipher.decrypt("e79605efc8df39df288f897fefecf1dd685de951a9178db32f2a7c07d3367c26");
        } else if (action.equals(StringCipher.decrypt("72cc61774c04791092c303eafc13ea3d"))) {
            // Replies with success right after opening the settings, without waiting for the user
            // to come back. The data is null.
            PermissionHelper.openAppSettings(ctx);
            callback.onResult(true, StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), null);
            return;
        } else {
            // Unrecognised actions return without a reply, so the script's callback never fires.
            return;
        }
        requestPermission(ctx, permission, action, callback);
    }
}
