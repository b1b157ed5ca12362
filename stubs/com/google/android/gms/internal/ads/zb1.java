// Stand-in for a Google Mobile Ads SDK internal type named by first-commit code (l11): an ad response's source, two strings.
package com.google.android.gms.internal.ads;

public final class zb1 {
    public String a;
    public String b;
}
