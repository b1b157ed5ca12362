// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (PlaybackMetricsFactory):
// a listener for package checksums.
package com.google.android.gms.internal.ads;

import android.content.pm.PackageManager;

public interface se extends PackageManager.OnChecksumsReadyListener {
}
