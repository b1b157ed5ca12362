/*
 * Defers WebViewActivity.reportDownloadSaved for one activity and url until run() is called.
 */
package com.evdabex.config;

public final class WebViewNavigateRunnable implements Runnable {
    public final int kind;
    public final WebViewActivity activity;
    public final String url;

    /**
     * The url is passed on as given, so a null url reaches reportDownloadSaved as null.
     */
    public WebViewNavigateRunnable(WebViewActivity activity, String url, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every kind runs reportDownloadSaved, with
        // the url captured at construction.
        switch (this.kind) {
            default:
                WebViewActivity.reportDownloadSaved(this.activity, this.url);
                return;
        }
    }
}
