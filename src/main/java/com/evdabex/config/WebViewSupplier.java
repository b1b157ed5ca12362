package com.evdabex.config;

public final class WebViewSupplier implements p5.a_2 {
    public final int kind;
    public final WebViewActivity activity;

    public WebViewSupplier(WebViewActivity webViewActivity, int i9) {
        this.kind = i9;
        this.activity = webViewActivity;
    }

    @Override // p5.a_2
    public final Object a() {
        // Kind 0 returns the no-internet dialog callback. Any other kind configures the WebView
        // clients and returns that result.
        switch (this.kind) {
            case 0:
                return WebViewActivity.getNoInternetDialogCallback(this.activity);
            default:
                return WebViewActivity.configureWebViewClients(this.activity);
        }
    }
}
