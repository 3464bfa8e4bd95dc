package strings.cipher.runtime;

/**
 * Stand-in for the string cipher runtime that the app's hex literals are written for. It does no
 * decoding: both methods return their argument unchanged, so every literal is used as written.
 */
public class StringCipher {

    public static String decrypt(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
