// Stand-in for a Google Mobile Ads SDK internal type named by first-commit code (l11): the ad's web view.
package com.google.android.gms.internal.ads;

public interface ya0 {
    void Y(boolean flag);

    String zzr();
}
