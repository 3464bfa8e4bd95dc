package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Cocos engine's activity: a plain Activity with no renderer. It remembers the
 * running instance, whose window Utils works on.
 */
public class CocosActivity extends Activity {

    static CocosActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }
}
