package com.cocos.lib;

/**
 * Stand-in for the Cocos engine's script bridge. The script side calls in with callByScript, which
 * hands the call to the native callback; sendToScript hands a reply to the script side's listener.
 */
public class JsbBridge {

    /**
     * The real bridge's callback interface is ICallback with onScript; this stub names it Callback
     * with onCall.
     */
    public interface Callback {
        void onCall(String callbackId, String json);
    }

    private static Callback callback;
    private static Callback scriptListener;

    public static void setCallback(Callback nativeCallback) {
        callback = nativeCallback;
    }

    /** The script side's listener for replies. */
    public static void setScriptListener(Callback listener) {
        scriptListener = listener;
    }

    /** A call from the script side; dropped while no native callback is set. */
    public static void callByScript(String callbackId, String json) {
        if (callback != null) {
            callback.onCall(callbackId, json);
        }
    }

    public static void sendToScript(String callbackId, String json) {
        if (scriptListener != null) {
            scriptListener.onCall(callbackId, json);
        }
    }
}
