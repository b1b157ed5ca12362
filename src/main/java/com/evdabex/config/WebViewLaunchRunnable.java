/*
 * Defers WebViewActivity.runSplashSetup on the stored activity until run() is called.
 */
package com.evdabex.config;

public final class WebViewLaunchRunnable implements Runnable {
    /**
     * Stored, but it has no effect on what run() does.
     */
    public final int kind;
    public final WebViewActivity activity;

    public WebViewLaunchRunnable(WebViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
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
