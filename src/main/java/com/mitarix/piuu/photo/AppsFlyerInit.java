/*
 * Starts AppsFlyer for the given context with a customer user id, as GameApp does at process
 * start.
 */
package com.mitarix.piuu.photo;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import strings.cipher.runtime.StringCipher;

public class AppsFlyerInit {

    public static void initAppsFlyer(Context context, String userId) {
        // Set before init and start, so the id is already in place when tracking begins.
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        AppsFlyerLib.getInstance().init(StringCipher.decode("51507501024c4a5823e183cfce94c9e1aa5793ff5dbb81f1cf73cc2253013d14"), null, context);
        AppsFlyerLib.getInstance().start(context);
    }
}
