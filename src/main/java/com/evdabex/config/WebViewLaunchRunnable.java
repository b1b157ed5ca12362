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
        // Every kind runs the splash setup step.
        switch (this.kind) {
            default:
                WebViewActivity.runSplashSetup(this.activity);
                return;
        }
    }
}
