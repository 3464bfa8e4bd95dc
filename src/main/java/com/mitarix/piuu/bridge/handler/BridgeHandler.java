/*
 * Contract that each native handler implements: it receives the script's params and reports back
 * through HandlerCallback with a success flag, a message and a data map.
 */
package com.mitarix.piuu.bridge.handler;

import android.content.Context;

import java.util.Map;

public interface BridgeHandler {
    interface HandlerCallback { // 前端可以监听回调，执行自己的逻辑
        void onResult(boolean success, String message, Map<String, Object> data);
    }

    void handle(Context ctx, Map<String, Object> params, HandlerCallback cb); // 前端传上来的参数在params中
}
