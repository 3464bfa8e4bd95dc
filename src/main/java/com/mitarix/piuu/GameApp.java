/*
 * Runs at process start to keep a per-install id and start AppsFlyer with it; skipInit lets
 * CoreActivity skip its own setup.
 */
package com.mitarix.piuu;

import android.app.Application;
import android.text.TextUtils;

import com.mitarix.piuu.photo.AppsFlyerInit;
import com.mitarix.piuu.photo.Prefs;

import java.util.UUID;

public class GameApp extends Application {

    public static String userIdKey = "V8nF9249zvSH3SDQqkYsLF";

    public static boolean skipInit = false;

    /**
     * 单例
     */
    public static GameApp instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 获取 sign id
        String signId = Prefs.getString(this, userIdKey, "");
        // A random UUID is created only when none is stored, so later launches reuse the same id.
        if (TextUtils.isEmpty(signId)) {
            signId = UUID.randomUUID().toString();
            Prefs.putString(this, userIdKey, signId);
        }

        AppsFlyerInit.initAppsFlyer(this, signId);
    }
}
