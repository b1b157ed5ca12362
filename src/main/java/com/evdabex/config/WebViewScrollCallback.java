/*
 * Lets one activity-bound object serve two roles. As a two-argument Kotlin function it sends an
 * event name and JSON data through emitJsEvent; as a SwipeRefreshLayout scroll check it defers to
 * the activity's canChildScrollUp.
 */
package com.evdabex.config;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public final class WebViewScrollCallback implements Function2<Object, Object, Object>, SwipeRefreshLayout.OnChildScrollUpCallback {
    public final WebViewActivity activity;
    public WebViewScrollCallback(WebViewActivity activity) { this.activity = activity; }
    /**
     * The casts are unchecked: event must be a String and data a JSONObject.
     */
    public Object invoke(Object event, Object data) { return WebViewActivity.emitJsEvent(this.activity, (String) event, (JSONObject) data); }
    /**
     * SwipeRefreshLayout calls this before starting a refresh; returning true means the child can
     * still scroll up, so the pull is left to the child.
     */
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) { return WebViewActivity.canChildScrollUp(this.activity, parent, child); }
}
