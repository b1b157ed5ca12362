// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11 implements it):
// an ad action that opens the ad's overlay.
package com.google.android.gms.internal.ads;

import android.content.Context;

public interface ko0 {
    void c(boolean customFlag, Context context, wk0 callback);
}
