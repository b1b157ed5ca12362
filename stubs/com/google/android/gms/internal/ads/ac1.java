// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (app.scheduling.ConfigValue):
// a holder of one int value.
package com.google.android.gms.internal.ads;

public final class ac1 {
    public final int a;

    public ac1(int a) {
        this.a = a;
    }
}
