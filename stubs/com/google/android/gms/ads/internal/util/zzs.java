// Stand-in for a Google Mobile Ads SDK internal type named by code in src/main (l11):
// device utilities; zzJ tells whether this app's process is in the foreground.
package com.google.android.gms.ads.internal.util;

import android.app.ActivityManager;
import android.content.Context;

public final class zzs {
    public static boolean zzJ(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
