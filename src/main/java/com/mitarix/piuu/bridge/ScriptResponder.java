/*
 * Wraps a handler's outcome in a map with three keys (success flag, message and data). It
 * serialises the map with one shared Gson instance and sends the JSON to the script side under the
 * caller's callback ID.
 */
package com.mitarix.piuu.bridge;

import com.cocos.lib.JsbBridge;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import strings.cipher.runtime.StringCipher;

public class ScriptResponder {

    static Gson gson = new Gson();

    public static void sendResult(String callbackID, boolean success,
            String message, Map<String, Object> data) {
        Map<String, Object> map = new HashMap<>();
        map.put(StringCipher.decrypt("6d2bd2c567496b1f760e2ea628d97605"), success);
        map.put(StringCipher.decrypt("4354b781ab4db4e59bcc59e3adb418f6"), message);
        map.put(StringCipher.decrypt("f0a13d25dbc16fe33d8a02415e2d7f30"), data);

        String json = gson.toJson(map);
        JsbBridge.sendToScript(callbackID, json);
    }
}
