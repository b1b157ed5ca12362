package com.evdabex.config;

public final class ApiSupplier implements functions.Action {
    public final int kind; // 0 = loadBannerTask, 1 = getPackages
    public final Object api;
    public final String arg1;
    public final String arg2;
    public ApiSupplier(Object api, String arg1, String arg2, int kind) { this.kind = kind; this.api = api; this.arg1 = arg1; this.arg2 = arg2; }
    public Object invoke() {
        // arg1 and arg2 pass through unchanged. Kind 0 needs an AdMobBridge; any other kind needs
        // an AndroidAPI.
        switch (kind) {
            case 0: return AdMobBridge.loadBannerTask((AdMobBridge) api, arg1, arg2);
            default: return AndroidAPI.getPackages((AndroidAPI) api, arg1, arg2);
        }
    }
}
