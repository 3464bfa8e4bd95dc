/*
 * Opens ImagePicker for the script in one of two modes. The constructor runs once in register and
 * initialises the ImagePicker singleton with the Activity. Each handle call sets up the Uploader
 * client, stores the latest callback, reads the size, filter and keep-original params, and passes
 * mode 2 or 1 to launchPicker depending on the method. Any other method reads the params but opens
 * nothing.
 */
package com.mitarix.piuu.bridge.handler2;

import android.app.Activity;
import android.content.Context;

import com.mitarix.piuu.bridge.handler.BaseHandler;
import com.mitarix.piuu.bridge.handler.BridgeHandler;
import com.mitarix.piuu.photo.ImagePicker;
import com.mitarix.piuu.photo.Uploader;

import java.util.HashMap;
import java.util.Map;

import strings.cipher.runtime.StringCipher;

/**
 * Opens the image picker through ImagePicker and returns the path and result reported by
 * Uploader.UploadCallback.
 */
public class TaskHandler extends BaseHandler {
    /**
     * Overwritten on every handle call. The picker callbacks read this field instead of their
     * captured parameter, so an earlier pick that is still pending reports to the most recent
     * caller.
     */
    private BridgeHandler.HandlerCallback callback;

    public TaskHandler(Activity ctx) {
        ImagePicker.getInstance().init(ctx);
    }

    @Override
    public void handle(Context ctx, Map<String, Object> params, final BridgeHandler.HandlerCallback callback) {
        Uploader.initClient();
        this.callback = callback;

        // Numeric params arrive as Double from Gson, and intValue truncates, so 120.7 becomes 120.
        // All five keys must be present, because the intValue calls and the boolean unboxing fail
        // on null.
        Double filter = (Double) params.get(StringCipher.decrypt("2637ff57e4d78d04d6fd00bd2ac9a500"));
        String method = (String) params.get(StringCipher.decrypt("561c8bc4acb046bcc55e58a5a314da82"));
        Double width = (Double) params.get(StringCipher.decrypt("9dbd726ad93b53ffd3c62bf06f901c09"));
        Double height = (Double) params.get(StringCipher.decrypt("940e909a9564b1bdff9cfc2167489ec0"));
        boolean keepOriginal = (boolean) params.get(StringCipher.decrypt("b5a21ccf4b57576ffbf290c56cadccfb"));

        if (method.equals(StringCipher.decrypt("20db6f724689e4793a700290901e781c"))) {
            ImagePicker.getInstance().launchPicker(2, width.intValue(), height.intValue(), filter.intValue(), keepOriginal, new Uploader.UploadCallback() {
                @Override
                public void onResult(String path, String result, int code) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(StringCipher.decrypt("593cbb9c69cf7cd825f9b007634ca3be"), path);
                    map.put(StringCipher.decrypt("ab33e37478a28e7048ef6fcb50327e10"), result);
                    // Success means code 0, and the message is the code as text. Example: code 3
                    // gives success false and the message "3".
                    TaskHandler.this.callback.onResult(code == 0, "" + code, map);
                }
            });
        } else if (method.equals(StringCipher.decrypt("6c654767bac6bc698b0f3c58a25e7c8b"))) {
            ImagePicker.getInstance().launchPicker(1, width.intValue(), height.intValue(), filter.intValue(), keepOriginal, new Uploader.UploadCallback() {
                @Override
                public void onResult(String path, String result, int code) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(StringCipher.decrypt("593cbb9c69cf7cd825f9b007634ca3be"), path);
                    map.put(StringCipher.decrypt("ab33e37478a28e7048ef6fcb50327e10"), result);
                    TaskHandler.this.callback.onResult(code == 0, "" + code, map);
                }
            });
        }
    }
}
