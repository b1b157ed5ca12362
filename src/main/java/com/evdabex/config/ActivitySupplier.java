/*
 * Adapts one of two static calls to a Kotlin Function0: kind 0 hands target to
 * AdMobBridge.updateBannerMarginsTask, and any other kind hands it to
 * WebViewActivity.handleLoadError.
 */
package com.evdabex.config;

import kotlin.jvm.functions.Function0;

public final class ActivitySupplier implements Function0<Object> {
    public final int kind; // 0 = updateBannerMarginsTask, 1 = handleLoadError
    public final Object target;
    public ActivitySupplier(int kind, Object target) { this.kind = kind; this.target = target; }
    public Object invoke() {
        switch (kind) {
            case 0: return AdMobBridge.updateBannerMarginsTask((AdMobBridge) target);
            // Here target must be a WebViewActivity, or the cast throws ClassCastException.
            default: return WebViewActivity.handleLoadError((WebViewActivity) target);
        }
    }
}
