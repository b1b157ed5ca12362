// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11, ResultCallbackHandler):
// the SDK's service accessors; zzC() gives the wall clock.
package com.google.android.gms.ads.internal;

import com.google.android.gms.ads.internal.overlay.zzn;
import com.google.android.gms.ads.internal.util.zzs;

public final class zzv {
    private zzv() {
    }

    public static zzs zzq() {
        return new zzs();
    }

    public static zzn zzj() {
        return new zzn();
    }

    public static Clock zzC() {
        return new Clock();
    }

    public static final class Clock {
        /** The current wall-clock time in milliseconds. */
        public long a() {
            return System.currentTimeMillis();
        }
    }
}
