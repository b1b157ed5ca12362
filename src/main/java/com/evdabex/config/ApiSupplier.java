package com.evdabex.config;

import kotlin.jvm.functions.Function0;

public final class ApiSupplier implements Function0<Object> {
    public final int kind; // 0 = loadBannerTask
    public final Object api;
    public final String arg1;
    public final String arg2;
    public ApiSupplier(Object api, String arg1, String arg2, int kind) { this.kind = kind; this.api = api; this.arg1 = arg1; this.arg2 = arg2; }
    public Object invoke() {
        // arg1 and arg2 pass through unchanged. api must be an AdMobBridge.
        switch (kind) {
            default:
            case 0: return AdMobBridge.loadBannerTask((AdMobBridge) api, arg1, arg2);
        }
    }
}
