// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): told before an ad overlay opens.
package com.google.android.gms.internal.ads;

public interface wk0 {
    void zzf();
}
