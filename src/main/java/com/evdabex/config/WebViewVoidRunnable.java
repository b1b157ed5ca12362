/*
 * Holds an activity and a url so that WebViewActivity.loadUrl can be called with them once run()
 * executes.
 */
package com.evdabex.config;

/**
 * Runs one WebViewActivity callback later with a fixed url: loadUrl.
 */
public final class WebViewVoidRunnable implements Runnable {
    /**
     * Stored, but any value takes the default branch, so kind does not change behavior.
     */
    public final int kind;
    public final WebViewActivity activity;
    public final String url;

    public WebViewVoidRunnable(WebViewActivity activity, String url, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            default:
                WebViewActivity.loadUrl(this.activity, this.url);
                return;
        }
    }
}
