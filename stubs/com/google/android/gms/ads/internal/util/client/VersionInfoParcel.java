// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11):
// the SDK version info handed to an ad overlay.
package com.google.android.gms.ads.internal.util.client;

public final class VersionInfoParcel {
}
