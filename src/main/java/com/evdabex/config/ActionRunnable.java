package com.evdabex.config;

public final class ActionRunnable implements Runnable {
    public final int kind; // 1 = applyBannerLayout, 3 = showPrivacyOptionsTask
    public final Object target;
    public ActionRunnable(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override
    public void run() {
        // target must match kind: WebViewActivity for 1, AdMobBridge for any other value, or
        // the cast fails.
        switch (kind) {
            case 1: WebViewActivity.applyBannerLayout((WebViewActivity) target); break;
            default: AdMobBridge.showPrivacyOptionsTask((AdMobBridge) target); break;
        }
    }
}
