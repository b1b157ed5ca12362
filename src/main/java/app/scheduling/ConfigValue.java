/*
 * Wraps a single int, set directly or copied from field a of an ac1, and maps it to a second int
 * through toCode.
 */
package app.scheduling;

import com.google.android.gms.internal.ads.ac1;

public final class ConfigValue {
    public final int value;

    public ConfigValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Maps six specific values to fixed codes, e.g. 42 gives 16 and 5 gives 11; any other value,
     * including 0 and negatives, gives 0.
     */
    public int toCode() {
        int i = this.value;
        if (i == 42) {
            return 16;
        }
        if (i == 22) {
            return 1073741824;
        }
        if (i == 23) {
            return 15;
        }
        if (i == 29) {
            return 12;
        }
        if (i != 2) {
            return i != 5 ? 0 : 11;
        }
        return 10;
    }

    public ConfigValue(ac1 source) {
        this.value = source.a;
    }
}
