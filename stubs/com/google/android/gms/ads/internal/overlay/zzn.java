// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11):
// the ad overlay launcher.
package com.google.android.gms.ads.internal.overlay;

import android.content.Context;

import com.google.android.gms.internal.ads.du0;

public final class zzn {
    /** No ad overlay activity exists in this stand-in, so there is nothing to open. */
    public static void zza(Context context, AdOverlayInfoParcel info, boolean allowed, du0 tracker) {
    }
}
