// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11): future helpers.
package com.google.android.gms.internal.ads;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class cs1 {
    private cs1() {
    }

    /** The value of a completed future; its failure is rethrown unchecked. */
    public static Object r(Future<?> future) {
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
