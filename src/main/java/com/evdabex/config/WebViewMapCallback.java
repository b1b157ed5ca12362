package com.evdabex.config;

import java.util.Map;

public final class WebViewMapCallback implements result.ObjectConsumer {
    public final int kind; // 0 = onWebPermissionsResult, 1 = onFileChooserResult (ResultData)
    public final WebViewActivity activity;
    public WebViewMapCallback(WebViewActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    public void accept(Object arg1) {
        // Kind 0 expects a Map of String to Boolean; any other kind expects a ResultData. A
        // mismatch fails the cast.
        switch (kind) {
            case 0: WebViewActivity.onWebPermissionsResult(activity, (Map<String, Boolean>) arg1); break;
            default: WebViewActivity.onFileChooserResult(activity, (result.ResultData) arg1); break;
        }
    }
}
