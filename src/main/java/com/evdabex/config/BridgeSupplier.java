package com.evdabex.config;

public final class BridgeSupplier implements functions.Action {
    public final int kind; // 0 = withAdPermissionTask, 1 = updateInterstitialUiWithAvailabilityTask
    public final Object bridge;
    public final String x;
    public final String y;
    public final Object z;
    public BridgeSupplier(Object bridge, String x, String y, Object z, int kind) { this.kind = kind; this.bridge = bridge; this.x = x; this.y = y; this.z = z; }
    /**
     * Field types depend on kind. For 0, bridge is an AdMobBridge and z an Action. Otherwise
     * bridge is an AndroidAPI and z a String.
     */
    public Object invoke() {
        switch (kind) {
            case 0: return AdMobBridge.withAdPermissionTask((AdMobBridge) bridge, x, y, (functions.Action) z);
            default: return AndroidAPI.updateInterstitialUiWithAvailabilityTask((AndroidAPI) bridge, x, y, (String) z);
        }
    }
}
