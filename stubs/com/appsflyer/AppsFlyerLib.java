package com.appsflyer;

import android.content.Context;

/**
 * Stand-in for the AppsFlyer attribution SDK: it sends nothing and keeps what it is given.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String customerUserId;
    private String devKey;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    /**
     * This init returns nothing; the real init returns the AppsFlyerLib and takes an
     * AppsFlyerConversionListener.
     */
    public void init(String key, Object conversionListener, Context context) {
        devKey = key;
    }

    public void start(Context context) {
        started = true;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public boolean isStarted() {
        return started;
    }
}
