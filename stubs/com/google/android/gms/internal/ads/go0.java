// Stand-in for a Google Mobile Ads SDK internal type named by first-commit code (l11): a loaded ad's controller.
package com.google.android.gms.internal.ads;

public interface go0 {
}
