/*
 * Function0 that defers an ad action behind AdMobBridge.withAdPermissionTask. It passes the stored
 * bridge, the type and key strings and the wrapped Function0 action, then returns whatever that
 * call returns.
 */
package com.evdabex.config;

import kotlin.jvm.functions.Function0;

public final class BridgeSupplier implements Function0<Object> {
    public final int kind; // 0 = withAdPermissionTask
    public final Object bridge;
    public final String type;
    public final String key;
    public final Object action;
    public BridgeSupplier(Object bridge, String type, String key, Object action, int kind) { this.kind = kind; this.bridge = bridge; this.type = type; this.key = key; this.action = action; }
    /**
     * bridge is an AdMobBridge and action a Function0.
     */
    public Object invoke() {
        switch (kind) {
            // Every kind, including 0, takes this single branch.
            default: return AdMobBridge.withAdPermissionTask((AdMobBridge) bridge, type, key, (Function0) action);
        }
    }
}
