// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): an ad tracker.
package com.google.android.gms.internal.ads;

public interface du0 {
}
