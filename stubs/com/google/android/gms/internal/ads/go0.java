// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): a loaded ad's controller.
package com.google.android.gms.internal.ads;

public interface go0 {
}
