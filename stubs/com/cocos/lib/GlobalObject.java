package com.cocos.lib;

/**
 * Stand-in for the Cocos engine's global object: it keeps the key that the app hands to the engine.
 */
public class GlobalObject {

    private static String bStr;

    public static void setBStr(String value) {
        bStr = value;
    }

    public static String getBStr() {
        return bStr;
    }
}
