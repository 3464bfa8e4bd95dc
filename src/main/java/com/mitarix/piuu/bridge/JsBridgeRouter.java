/*
 * Routes messages from the Cocos script layer to native handlers. register fills the static
 * handlers map with the handlers, keyed by command name, and sets the JsbBridge callback, so it
 * must run before any message can reach dispatch. dispatch parses each message as a JSON envelope
 * that holds a command name and a params object, and converts the params to a Map. It then passes
 * them to the matching handler together with a callback that sends the result back through
 * ScriptResponder under the same callback ID.
 */
package com.mitarix.piuu.bridge;

import android.app.Activity;

import com.cocos.lib.JsbBridge;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mitarix.piuu.bridge.handler.BaseHandler;
import com.mitarix.piuu.bridge.handler2.CommandHandler;
import com.mitarix.piuu.bridge.handler2.ConfigHandler;
import com.mitarix.piuu.bridge.handler2.PermissionHandler;
import com.mitarix.piuu.bridge.handler2.ShareHandler;
import com.mitarix.piuu.bridge.handler2.TaskHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import strings.cipher.runtime.StringCipher;

public class JsBridgeRouter {
    private static JsBridgeRouter instance;
    /**
     * Static and public, so every caller shares it. Calling register again replaces the entries
     * that have the same keys with fresh handler objects.
     */
    public static HashMap<String, BaseHandler> handlers = new HashMap<>();
    private JsBridgeRouter(){}
    /**
     * Creates the single router lazily on the first call. Later calls return the same object.
     */
    public static JsBridgeRouter getInstance(){
        if(instance == null){
            synchronized (JsBridgeRouter.class){
                if (instance == null) {
                    instance = new JsBridgeRouter();
                }
            }
        }
        return instance;
    }

    /**
     * Gson turns JSON numbers in an untyped map into Double, which is why handlers cast numeric
     * params to Double.
     */
    private Map<String, Object> parseMap(String json) {
        return new GsonBuilder()
                .create()
                .fromJson(json, new TypeToken<Map<String, Object>>() {
                }.getType());
    }

    /**
     * A malformed envelope, a missing envelope key or an unknown command ends the call silently.
     * The JSONException is swallowed, or no handler is found, and no reply goes back to the
     * script.
     */
    private void dispatch(Activity ctx, String callbackID, String json) {
        try {
            JSONObject envelope = new JSONObject(json);
            String command = envelope.getString(StringCipher.decrypt("e4b029f17a88d84961714613ef1eca24"));
            JSONObject params = envelope.getJSONObject(StringCipher.decrypt("dc470ba31ccf63c28df1402a7913ad31"));
            Map<String, Object> map = parseMap(params.toString());

            BaseHandler handler = handlers.get(command);
            if (handler != null) {
                handler.setCallbackId(callbackID);
                handler.setParams(map);
                // The lambda captures this message's callbackID, so a handler that replies later
                // still answers the right script request.
                handler.handle(ctx, map, (success, message, data) -> ScriptResponder.sendResult(callbackID, success, message, data));
            }
        }
        catch (JSONException e) {
        }
    }

    public void register(Activity ctx) {
        handlers.put(StringCipher.decrypt("be8bef329547b43574ff9ae01df94339"), new CommandHandler());
        handlers.put(StringCipher.decrypt("dc065f277873f3c8c6b46d075f310629"), new ConfigHandler());
        handlers.put(StringCipher.decrypt("26ea9658d712a919fd9d1bb463e78d82"), new ShareHandler());
        handlers.put(StringCipher.decrypt("656e7036451539bb772ddfb8a6ebbba5"), new TaskHandler(ctx));
        handlers.put(StringCipher.decrypt("d728e8bcec51806994141039263e860b"), new PermissionHandler());
        // Every handler gets the same Activity. TaskHandler uses it in its constructor to
        // initialise ImagePicker.
        JsbBridge.setCallback((callbackID, json) -> dispatch(ctx, callbackID, json));
    }

}
