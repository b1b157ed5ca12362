package com.evdabex.config;

import kotlin.jvm.functions.Function0;

public final class StringSupplier implements Function0<Object> {
    public final int kind; // 0 = loadRewardedLater
    public final Object receiver;
    public final String arg1;
    public StringSupplier(int kind, Object receiver, String arg1) { this.kind = kind; this.receiver = receiver; this.arg1 = arg1; }
    public Object invoke() {
        // The receiver must be an AdMobBridge; it gets arg1 unchanged.
        switch (kind) {
            default:
            case 0: return AdMobBridge.loadRewardedLater((AdMobBridge) receiver, arg1);
        }
    }
}
