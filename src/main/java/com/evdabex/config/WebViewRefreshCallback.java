/*
 * Serves one activity in two roles: as an activity-result callback it hands a map to
 * onGeolocationPermissionResult, and as a pull-to-refresh listener it calls reloadWebView.
 */
package com.evdabex.config;

import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Map;

public final class WebViewRefreshCallback implements ActivityResultCallback<Object>, SwipeRefreshLayout.OnRefreshListener {
    public final WebViewActivity activity;
    public WebViewRefreshCallback(WebViewActivity activity) { this.activity = activity; }
    /**
     * The generic cast is unchecked, so a map with other key or value types fails only when its
     * entries are read.
     */
    public void onActivityResult(Object results) { WebViewActivity.onGeolocationPermissionResult(this.activity, (Map<String, Boolean>) results); }
    public void onRefresh() { WebViewActivity.reloadWebView(this.activity); }
}
