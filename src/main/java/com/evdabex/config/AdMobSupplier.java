/*
 * Function0 that dispatches on kind to one of three AdMobBridge static tasks that take only the
 * bridge, and returns the task's result.
 */
package com.evdabex.config;

import kotlin.jvm.functions.Function0;

public final class AdMobSupplier implements Function0<Object> {
    public final int kind; // 0 = showBannerTask, 1 = hideBannerTask, 2 = showInterstitialTask
    public final AdMobBridge bridge;
    public AdMobSupplier(AdMobBridge bridge, int kind) { this.kind = kind; this.bridge = bridge; }
    public Object invoke() {
        switch (kind) {
            case 0: return AdMobBridge.showBannerTask(this.bridge);
            case 1: return AdMobBridge.hideBannerTask(this.bridge);
            // Kind 2 and every value other than 0 and 1 reach this branch.
            default: return AdMobBridge.showInterstitialTask(this.bridge);
        }
    }
}
