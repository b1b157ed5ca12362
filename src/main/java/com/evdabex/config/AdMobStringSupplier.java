/*
 * Function0 that calls an AdMobBridge static method with the stored bridge and string argument and
 * returns that call's result; kind 0 selects loadInterstitialTask, and any other kind selects
 * showRewardedTask.
 */
package com.evdabex.config;

import kotlin.jvm.functions.Function0;

public final class AdMobStringSupplier implements Function0<Object> {
    public final int kind; // 0 = loadInterstitialTask, 1 = showRewardedTask
    public final AdMobBridge bridge;
    public final String argument;
    public AdMobStringSupplier(AdMobBridge bridge, String argument, int kind) { this.kind = kind; this.bridge = bridge; this.argument = argument; }
    public Object invoke() {
        switch (kind) {
            case 0: return AdMobBridge.loadInterstitialTask(bridge, argument);
            default: return AdMobBridge.showRewardedTask(bridge, argument);
        }
    }
}
