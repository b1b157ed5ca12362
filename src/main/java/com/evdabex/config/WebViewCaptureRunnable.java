package com.evdabex.config;

public final class WebViewCaptureRunnable implements Runnable {
    public final int kind;
    public final WebViewActivity activity;
    public final String url;

    public WebViewCaptureRunnable(WebViewActivity webViewActivity, String str, int i9) {
        this.kind = i9;
        this.activity = webViewActivity;
        this.url = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 runs reportDownloadFailed. Any other kind passes the same activity and url to the
        // captureFrontPhoto result delivery.
        switch (this.kind) {
            case 0:
                WebViewActivity.reportDownloadFailed(this.activity, this.url);
                return;
            default:
                WebViewActivity$captureFrontPhoto$1$1.deliverResult(this.activity, this.url);
                return;
        }
    }
}
