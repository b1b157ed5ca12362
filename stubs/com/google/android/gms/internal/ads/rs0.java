// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (MiscUtils): the SDK's logger.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class rs0 {
    private rs0() {
    }

    public static void f(String tag, String message) {
        Log.i(tag, message);
    }
}
