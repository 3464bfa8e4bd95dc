/*
 * Reads the method name from params. For one recognised value it calls
 * FacebookLogin.setListenerAndLogin and hands over the bridge callback, so that flow replies to
 * the script itself. Any other value returns without a reply.
 */
package com.mitarix.piuu.bridge.handler2;

import android.content.Context;

import com.mitarix.piuu.bridge.handler.BaseHandler;
import com.mitarix.piuu.bridge.handler.BridgeHandler;
import com.mitarix.piuu.photo.FacebookLogin;

import java.util.Map;

import strings.cipher.runtime.StringCipher;

public class ConfigHandler extends BaseHandler {

    @Override
    public void handle(Context ctx, Map<String, Object> params, BridgeHandler.HandlerCallback cb) {
        String method = (String) params.get(StringCipher.decrypt("561c8bc4acb046bcc55e58a5a314da82"));

        if (method.equals(StringCipher.decrypt("e78b830d83990acf8c27d3b66982709afdf8e2e5e136ba15a7b756b270c23681"))) {
            FacebookLogin.getInstance().setListenerAndLogin(cb);
        }
    }
}
