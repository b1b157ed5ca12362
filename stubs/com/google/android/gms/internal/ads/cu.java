// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): ad settings read under their own lock.
package com.google.android.gms.internal.ads;

public abstract class cu {
    public boolean b;
    public float c;

    public abstract boolean a(boolean defaultValue);
}
