// Stand-in for a Google Mobile Ads SDK internal type named by first-commit code (l11):
// the options an ad overlay opens with, in the order l11 passes them.
package com.google.android.gms.ads.internal;

public final class zzl {
    public final boolean settingsFlag;
    public final boolean isForeground;
    public final boolean muted;
    public final float volume;
    public final int orientation;
    public final boolean customFlag;
    public final boolean adFlag;
    public final boolean last;

    public zzl(boolean settingsFlag, boolean isForeground, boolean muted, float volume, int orientation, boolean customFlag, boolean adFlag, boolean last) {
        this.settingsFlag = settingsFlag;
        this.isForeground = isForeground;
        this.muted = muted;
        this.volume = volume;
        this.orientation = orientation;
        this.customFlag = customFlag;
        this.adFlag = adFlag;
        this.last = last;
    }
}
