/*
 * Carries one of two deferred actions, picked by the constructor used. Kind 0 forwards a web
 * permission decision and its PermissionRequest to WebViewActivity.handleWebPermissionResult, and
 * kind 1 shows a short toast on a Context.
 */
package com.evdabex.config;

import android.content.Context;
import android.webkit.PermissionRequest;
import android.widget.Toast;

public final class WebPermissionRunnable implements Runnable {
    public final int kind;
    /**
     * Holds a PermissionRequest for kind 0 and a Context for kind 1. Each constructor sets kind to
     * match, so the cast in run() agrees with what was stored.
     */
    public final Object request;
    /**
     * For kind 1, true means the save succeeded.
     */
    public final boolean granted;

    public WebPermissionRunnable(boolean granted, PermissionRequest request) {
        this.kind = 0;
        this.granted = granted;
        this.request = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PermissionRequest permissionRequest = (PermissionRequest) this.request;
                WebViewActivity.handleWebPermissionResult(this.granted, permissionRequest);
                return;
            default:
                // The granted flag picks which of the two string resources is shown.
                Toast.makeText((Context) this.request, this.granted ? R.string.pdf_saved : R.string.pdf_save_failed, Toast.LENGTH_SHORT).show();
                return;
        }
    }

    public WebPermissionRunnable(Context context, boolean saved) {
        this.kind = 1;
        this.request = context;
        this.granted = saved;
    }
}
