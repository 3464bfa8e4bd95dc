/*
 * Keeps the callback id and params of one call as mutable protected fields, so a handler instance
 * holds only the latest call's values until the setters run again.
 */
package com.mitarix.piuu.bridge.handler;

import java.util.Map;

/**
 * A bridge command handler; the router gives it the call's callback id and params before handle.
 */
public abstract class BaseHandler implements BridgeHandler {

    protected String callbackId;
    protected Map<String, Object> params;

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
