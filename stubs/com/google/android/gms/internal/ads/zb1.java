// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): an ad response's source, two strings.
package com.google.android.gms.internal.ads;

public final class zb1 {
    public String a;
    public String b;
}
