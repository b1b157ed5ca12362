/*
 * Window-insets listener that forwards each view and its insets, together with the stored
 * activity, to WebViewActivity.applyWindowInsets.
 */
package com.evdabex.config;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WebViewCallback implements OnApplyWindowInsetsListener {
    public final int kind;
    public final WebViewActivity activity;
    public WebViewCallback(WebViewActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    /**
     * Whatever applyWindowInsets returns goes back to the caller as this listener's result.
     */
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) { return WebViewActivity.applyWindowInsets(this.activity, v, insets); }
}
