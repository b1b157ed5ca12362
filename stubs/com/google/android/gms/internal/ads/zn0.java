// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): a loaded ad.
package com.google.android.gms.internal.ads;

public interface zn0 {
    go0 r();
}
