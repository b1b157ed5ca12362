// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): ad targeting, one string.
package com.google.android.gms.internal.ads;

public final class gc1 {
    public String f;
}
