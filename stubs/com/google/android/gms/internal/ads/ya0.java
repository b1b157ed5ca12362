// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): the ad's web view.
package com.google.android.gms.internal.ads;

public interface ya0 {
    void Y(boolean flag);

    String zzr();
}
