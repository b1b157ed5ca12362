/*
 * Static helpers that clamp an integer scale to a floor, join three strings, and pass a tag with
 * prefix-plus-number text to rs0.f.
 */
package androidx.camera.core.impl.utils;

import com.google.android.gms.internal.ads.rs0;

public final class MiscUtils {
    public static int scaleWithMinimum(int value, int factor, int divisor, int offset, int minimum) {
        // Integer division truncates, e.g. value 7, factor 3, divisor 2, offset 1, minimum 20
        // gives 21/2+1 = 11, lifted to 20.
        return Math.max(((factor * value) / divisor) + offset, minimum);
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static void logWithNumber(int number, String prefix, String tag) {
        rs0.f(tag, new StringBuilder(prefix).append(number).toString());
    }
}
