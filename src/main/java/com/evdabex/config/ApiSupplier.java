/*
 * Function0 that defers a banner load: invoking it passes the stored ad unit id and position to
 * AdMobBridge.loadBannerTask and returns that result.
 */
package com.evdabex.config;

import kotlin.jvm.functions.Function0;

public final class ApiSupplier implements Function0<Object> {
    public final int kind; // 0 = loadBannerTask
    public final Object bridge;
    public final String adUnitId;
    public final String position;
    public ApiSupplier(Object bridge, String adUnitId, String position, int kind) { this.kind = kind; this.bridge = bridge; this.adUnitId = adUnitId; this.position = position; }
    public Object invoke() {
        // adUnitId and position pass through unchanged. bridge must be an AdMobBridge.
        switch (kind) {
            // The default label shares the case 0 body, so every kind loads a banner.
            default:
            case 0: return AdMobBridge.loadBannerTask((AdMobBridge) bridge, adUnitId, position);
        }
    }
}
