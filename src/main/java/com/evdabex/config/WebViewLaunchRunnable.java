package com.evdabex.config;

public final class WebViewLaunchRunnable implements Runnable {
    public final int kind;
    public final WebViewActivity activity;

    public WebViewLaunchRunnable(WebViewActivity webViewActivity, int i9) {
        this.kind = i9;
        this.activity = webViewActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 map to two setup steps. Any value from 2 upward runs the onCreate
        // callback.
        switch (this.kind) {
            case 0:
                WebViewActivity.finishCreateSetup(this.activity);
                return;
            case 1:
                WebViewActivity.runSplashSetup(this.activity);
                return;
            default:
                WebViewActivity$onCreate$12.runCallback(this.activity);
                return;
        }
    }
}
