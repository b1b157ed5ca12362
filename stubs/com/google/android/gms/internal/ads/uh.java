// Stand-in for a Google Mobile Ads SDK internal type named by first-commit code (ConcatenationProcessorFactory):
// parcel helpers.
package com.google.android.gms.internal.ads;

import android.os.BadParcelableException;
import android.os.Parcel;

public final class uh {
    private uh() {
    }

    /** Fails when the parcel still holds unread data. */
    public static void b(Parcel parcel) {
        int unread = parcel.dataAvail();
        if (unread > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
        }
    }
}
