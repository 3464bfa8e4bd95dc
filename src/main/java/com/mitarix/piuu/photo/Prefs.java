/*
 * Reads and writes booleans and strings in one private SharedPreferences file. The file is opened
 * on the first call and kept in a static field, so later calls reuse it whatever context they
 * pass. Writes use commit, which saves synchronously on the calling thread.
 */
package com.mitarix.piuu.photo;

import android.content.Context;
import android.content.SharedPreferences;

import strings.cipher.runtime.StringCipher;

public class Prefs {

    /**
     * Null until the first call of any method here opens the file.
     */
    private static SharedPreferences prefs;

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(StringCipher.decode("7db8d4a89317cb6a387c0fcc685d286a"), Context.MODE_PRIVATE);
        }
        return prefs.getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(StringCipher.decode("7db8d4a89317cb6a387c0fcc685d286a"), Context.MODE_PRIVATE);
        }
        return prefs.getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(StringCipher.decode("7db8d4a89317cb6a387c0fcc685d286a"), Context.MODE_PRIVATE);
        }
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void putString(Context context, String key, String value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(StringCipher.decode("7db8d4a89317cb6a387c0fcc685d286a"), Context.MODE_PRIVATE);
        }
        prefs.edit().putString(key, value).commit();

    }
}
