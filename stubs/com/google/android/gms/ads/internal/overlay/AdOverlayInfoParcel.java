// Stand-in for a Google Mobile Ads SDK internal type named by first-commit code (l11):
// what an ad overlay is opened with, in the order l11 passes it.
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

    public final Object clickListener;
    public final go0 controller;
    public final Object eventListener;
    public final ya0 view;
    public final int orientation;
    public final VersionInfoParcel versionInfo;
    public final String url;
    public final zzl options;
    public final String first;
    public final String second;
    public final String targeting;
    public final wk0 callback;
    public final pz0 reporter;
    public final String viewValue;

    public AdOverlayInfoParcel(Object clickListener, go0 controller, Object eventListener, ya0 view, int orientation, VersionInfoParcel versionInfo, String url, zzl options, String first, String second, String targeting, wk0 callback, pz0 reporter, String viewValue) {
        this.clickListener = clickListener;
        this.controller = controller;
        this.eventListener = eventListener;
        this.view = view;
        this.orientation = orientation;
        this.versionInfo = versionInfo;
        this.url = url;
        this.options = options;
        this.first = first;
        this.second = second;
        this.targeting = targeting;
        this.callback = callback;
        this.reporter = reporter;
        this.viewValue = viewValue;
    }
}
