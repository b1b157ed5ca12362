package com.evdabex.config;

public final class StringSupplier implements functions.Action {
    public final int kind; // 0 = loadRewardedLater, 1 = androidGetTheme
    public final Object receiver;
    public final String arg1;
    public StringSupplier(int kind, Object receiver, String arg1) { this.kind = kind; this.receiver = receiver; this.arg1 = arg1; }
    public Object invoke() {
        // Kind 0 needs an AdMobBridge receiver and any other kind an AndroidAPI. Both get arg1
        // unchanged.
        switch (kind) {
            case 0: return AdMobBridge.loadRewardedLater((AdMobBridge) receiver, arg1);
            default: return AndroidAPI.androidGetTheme((AndroidAPI) receiver, arg1);
        }
    }
}
