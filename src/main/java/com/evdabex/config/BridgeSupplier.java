package com.evdabex.config;

import kotlin.jvm.functions.Function0;

public final class BridgeSupplier implements Function0<Object> {
    public final int kind; // 0 = withAdPermissionTask
    public final Object bridge;
    public final String x;
    public final String y;
    public final Object z;
    public BridgeSupplier(Object bridge, String x, String y, Object z, int kind) { this.kind = kind; this.bridge = bridge; this.x = x; this.y = y; this.z = z; }
    /**
     * bridge is an AdMobBridge and z a Function0.
     */
    public Object invoke() {
        switch (kind) {
            default: return AdMobBridge.withAdPermissionTask((AdMobBridge) bridge, x, y, (Function0) z);
        }
    }
}
