/*
 * Function0 that defers AdMobBridge.loadRewardedLater for one ad unit id and returns its result
 * when invoked.
 */
package com.evdabex.config;

import kotlin.jvm.functions.Function0;

public final class StringSupplier implements Function0<Object> {
    public final int kind; // 0 = loadRewardedLater
    public final Object bridge;
    public final String adUnitId;
    /**
     * Unlike the other suppliers here, this constructor takes kind as its first argument.
     */
    public StringSupplier(int kind, Object bridge, String adUnitId) { this.kind = kind; this.bridge = bridge; this.adUnitId = adUnitId; }
    public Object invoke() {
        // The bridge must be an AdMobBridge; it gets adUnitId unchanged.
        switch (kind) {
            // default shares the case 0 body, so any kind value performs the rewarded load.
            default:
            case 0: return AdMobBridge.loadRewardedLater((AdMobBridge) bridge, adUnitId);
        }
    }
}
