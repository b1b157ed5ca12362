/*
 * Two concatenation helpers: one appends an int's decimal text to a string, and the other joins
 * two strings.
 */
package androidx.camera.core;

public final class ConcatenationProcessorFactory {
    /**
     * The int comes first in the arguments but last in the result, for example (7, "page") gives
     * "page7".
     */
    public static String concatIntToString(int v, String s) {
        StringBuilder sb = new StringBuilder(s);
        sb.append(v);
        return sb.toString();
    }

    public static String concatStrings(String s1, String s2) {
        return s1 + s2;
    }
}
