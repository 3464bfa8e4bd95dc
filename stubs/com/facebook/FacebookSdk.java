package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point (sign-in service): w() tells whether M(context) has
 * initialised it.
 */
public class FacebookSdk {

    private static boolean initialized;

    public static boolean w() {
        return initialized;
    }

    public static void M(Context context) {
        initialized = true;
    }
}
