/*
 * Runnable that hands its bridge to one AdMobBridge static method chosen by kind: 0 runs
 * resetConsentTask, and every other value runs emitInitializeResult.
 */
package com.evdabex.config;

public final class AdMobRunnable implements Runnable {
    public final int kind; // 0 = resetConsentTask, 1 = emitInitializeResult
    public final AdMobBridge bridge;
    public AdMobRunnable(AdMobBridge bridge, int kind) { this.kind = kind; this.bridge = bridge; }
    @Override
    public void run() {
        switch (kind) {
            case 0: AdMobBridge.resetConsentTask(this.bridge); break;
            default: AdMobBridge.emitInitializeResult(this.bridge); break;
        }
    }
}
