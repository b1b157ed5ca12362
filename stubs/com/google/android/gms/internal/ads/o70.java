// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): the future of a loaded ad.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Future;

public interface o70 extends Future<Object> {
}
