/*
 * Implements ko0's c method. It obtains a zn0 through cs1.r(u), calls Y(true) on w, builds a zzl
 * from the settings in y and a zzJ check on s, and passes an AdOverlayInfoParcel to zzn.zza. The
 * settings are read only when z is true, each under a lock on the settings object; otherwise the
 * three settings-derived values stay false, false and 0.0f.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.ads.internal.overlay.zzn;
import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;
import com.google.android.gms.ads.internal.util.zzs;
import com.google.android.gms.ads.internal.zzl;
import com.google.android.gms.ads.internal.zzv;

public final class l11 implements ko0 {
    public final Context s;
    public final VersionInfoParcel t;
    public final o70 u;
    public final vb1 v;
    public final ya0 w;
    public final gc1 x;
    public final cu y;
    public final boolean z;
    public final pz0 A;
    public final du0 B;

    public l11(Context context, VersionInfoParcel versionInfo, o70 adFuture, vb1 adInfo, ya0 webView, gc1 targeting, boolean enabled, cu settings, pz0 reporter, du0 tracker) {
        this.s = context;
        this.t = versionInfo;
        this.u = adFuture;
        this.v = adInfo;
        this.w = webView;
        this.x = targeting;
        this.y = settings;
        this.z = enabled;
        this.A = reporter;
        this.B = tracker;
    }

    @Override
    public final void c(boolean customFlag, Context context, wk0 callback) {
        vb1 adInfo = this.v;
        cu settings = this.y;
        zn0 loaded = (zn0) cs1.r(this.u);
        ya0 webView = this.w;
        webView.Y(true);
        boolean enabled = this.z;
        boolean muted = false;
        // The ternary calls settings.a(false) only when z is true.
        boolean settingsFlag = enabled ? settings.a(false) : false;
        zzv.zzq();
        boolean isForeground = zzs.zzJ(this.s);
        if (enabled) {
            // Fields b and c are read in separate synchronized blocks, so another thread can
            // change one between the two reads.
            synchronized (settings) {
                muted = settings.b;
            }
        }
        float volume;
        if (enabled) {
            synchronized (settings) {
                volume = settings.c;
            }
        } else {
            // When z is false, muted also stays false, so the zzl gets false, false and 0.0f from
            // the settings side.
            volume = 0.0f;
        }
        zzl overlayConfig = new zzl(settingsFlag, isForeground, muted, volume, -1, customFlag, adInfo.O, false);
        // callback may be null; when present, zzf runs before the parcel is built, and the same
        // object is passed into the parcel.
        if (callback != null) {
            callback.zzf();
        }
        zzv.zzj();
        Object creator = AdOverlayInfoParcel.CREATOR;
        go0 controller = loaded.r();
        ya0 overlayView = this.w;
        VersionInfoParcel versionInfoParcel = this.t;
        int orientation = adInfo.Q;
        String adUrl = adInfo.B;
        zb1 source = adInfo.s;
        // The parcel receives source.b before source.a.
        String first = source.b;
        String second = source.a;
        gc1 targeting = this.x;
        // The reporter A goes into the parcel only when adInfo.b() is true; otherwise null is
        // passed.
        pz0 reporter = adInfo.b() ? this.A : null;
        String targetingValue = targeting.f;
        String viewValue = webView.zzr();
        // The context passed to c is used here, while the stored context s was used only for the
        // zzJ check.
        zzn.zza(context, new AdOverlayInfoParcel(null, controller, null, overlayView, orientation, versionInfoParcel, adUrl, overlayConfig, first, second, targetingValue, callback, reporter, viewValue), true, this.B);
    }
}
