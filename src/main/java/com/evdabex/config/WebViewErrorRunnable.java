package com.evdabex.config;

public final class WebViewErrorRunnable implements Runnable {
    public final int kind;
    public final WebViewActivity activity;
    public final String url;
    /**
     * The payload type depends on kind: a Throwable for kind 0, a UriReadResult.Content otherwise.
     * A wrong type fails with ClassCastException when the runnable is run, not when it is built.
     */
    public final Object payload;

    public WebViewErrorRunnable(WebViewActivity webViewActivity, String str, Object obj, int i9) {
        this.kind = i9;
        this.activity = webViewActivity;
        this.url = str;
        this.payload = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Throwable th = (Throwable) this.payload;
                WebViewActivity.reportPhotoError(this.activity, this.url, th);
                return;
            default:
                WebViewActivity.UriReadResult.Content content = (WebViewActivity.UriReadResult.Content) this.payload;
                WebViewActivity.onPickFileContent(this.activity, this.url, content);
                return;
        }
    }
}
