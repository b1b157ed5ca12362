package com.evdabex.config;

public final class ActionRunnable implements Runnable {
    public final int kind; // 0 = restoreOrientation, 1 = updateBannerPadding, 2 = handleCreateAction, 3 = showPrivacyOptionsTask
    public final Object target;
    public ActionRunnable(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override
    public void run() {
        // target must match kind: WebViewActivity for 0 to 2, AdMobBridge for any higher value, or
        // the cast fails.
        switch (kind) {
            case 0: WebViewActivity.WebCompatBridge.restoreOrientation((WebViewActivity) target); break;
            case 1: WebViewActivity.updateBannerPadding2((WebViewActivity) target); break;
            case 2: WebViewActivity.handleCreateAction((WebViewActivity) target); break;
            default: AdMobBridge.showPrivacyOptionsTask((AdMobBridge) target); break;
        }
    }
}
