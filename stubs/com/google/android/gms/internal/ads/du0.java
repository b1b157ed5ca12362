// Stand-in for a Google Mobile Ads SDK internal type named by first-commit code (l11): an ad tracker.
package com.google.android.gms.internal.ads;

public interface du0 {
}
