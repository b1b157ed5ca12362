// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11):
// the options an ad overlay opens with, in the order l11 passes them (nothing reads them here).
package com.google.android.gms.ads.internal;

public final class zzl {
    public zzl(boolean settingsFlag, boolean isForeground, boolean muted, float volume, int orientation, boolean customFlag, boolean adFlag, boolean last) {
    }
}
