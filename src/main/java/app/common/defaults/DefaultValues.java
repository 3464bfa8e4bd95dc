/*
 * Static helpers returning fixed defaults: an empty string, zero, false, a new zero-length byte
 * array, null for a list, plus a method doing nothing.
 */
package app.common.defaults;

import java.util.List;

public class DefaultValues {

    public static String emptyString(){
        return "";
    }

    public static int zero(){
        return 0;
    }

    // Returns null rather than an empty list.
    public static List emptyList(){
        // Callers must null-check the result before a for-each, which would throw
        // NullPointerException.
        return null;
    }

    public static boolean falseValue(){
        return false;
    }

    public static byte[] emptyBytes(){
        return new byte[]{};
    }

    public static void noOp(){

    }

}
