// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): an ad response's settings.
package com.google.android.gms.internal.ads;

public abstract class vb1 {
    public boolean O;
    public int Q;
    public String B;
    public zb1 s;

    /** Whether the reporter is attached to the ad's overlay. */
    public abstract boolean b();
}
