/*
 * Runnable that passes its bridge to AdMobBridge: kind 0 runs flushLoadsTask, any other kind runs
 * startConsent, and exceptions propagate to the caller.
 */
package com.evdabex.config;

public final class AdMobTask implements Runnable {
    public final int kind; // 0 = flushLoadsTask, 1 = startConsent
    public final AdMobBridge bridge;
    public AdMobTask(AdMobBridge bridge, int kind) { this.kind = kind; this.bridge = bridge; }
    @Override
    public void run() {
        switch (kind) {
            case 0: AdMobBridge.flushLoadsTask(this.bridge); break;
            default: AdMobBridge.startConsent(this.bridge); break;
        }
    }
}
