// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11):
// what an ad overlay is opened with, in the order l11 passes it; zzn opens nothing, so nothing
// of it is kept.
package com.google.android.gms.ads.internal.overlay;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;
import com.google.android.gms.ads.internal.zzl;
import com.google.android.gms.internal.ads.go0;
import com.google.android.gms.internal.ads.pz0;
import com.google.android.gms.internal.ads.wk0;
import com.google.android.gms.internal.ads.ya0;

public final class AdOverlayInfoParcel {
    /** Read by l11 only; nothing is parcelled here. */
    public static final Object CREATOR = new Object();

    public AdOverlayInfoParcel(Object clickListener, go0 controller, Object eventListener, ya0 view, int orientation, VersionInfoParcel versionInfo, String url, zzl options, String first, String second, String targeting, wk0 callback, pz0 reporter, String viewValue) {
    }
}
