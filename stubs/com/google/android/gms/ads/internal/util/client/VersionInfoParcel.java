// Stand-in for a Google Mobile Ads SDK internal type named by first-commit code (l11):
// the SDK version info handed to an ad overlay.
package com.google.android.gms.ads.internal.util.client;

public final class VersionInfoParcel {
}
