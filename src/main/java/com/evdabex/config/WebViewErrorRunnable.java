/*
 * Delivers one of two WebViewActivity results for a url later. Kind 0 reports a photo error with
 * the stored Throwable, and any other kind passes a UriReadResult.Content to onPickFileContent.
 */
package com.evdabex.config;

public final class WebViewErrorRunnable implements Runnable {
    public final int kind;
    public final WebViewActivity activity;
    public final String url;
    /**
     * Its type depends on kind and is cast in run(), so callers must pair kind 0 with a Throwable
     * and other kinds with a Content.
     */
    public final Object payload;

    public WebViewErrorRunnable(WebViewActivity activity, String url, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Throwable error = (Throwable) this.payload;
                WebViewActivity.reportPhotoError(this.activity, this.url, error);
                return;
            default:
                WebViewActivity.UriReadResult.Content content = (WebViewActivity.UriReadResult.Content) this.payload;
                WebViewActivity.onPickFileContent(this.activity, this.url, content);
                return;
        }
    }
}
