package com.evdabex.config;

public final class ApiAdMobStringSupplier implements p5.a_2 {
    public final int kind;
    /**
     * An AndroidAPI for kinds 0 and 1 and an AdMobBridge for every other kind. Mixing them up
     * fails with ClassCastException in a().
     */
    public final Object target;
    public final String key;

    public ApiAdMobStringSupplier(int i9, Object obj, String str) {
        this.kind = i9;
        this.target = obj;
        this.key = str;
    }

    @Override // p5.a_2
    public final Object a() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.submitTextCall((AndroidAPI) this.target, this.key);
            case 1:
                return AndroidAPI.submitTextRequest((AndroidAPI) this.target, this.key);
            default:
                return AdMobBridge.submitAdTextCall((AdMobBridge) this.target, this.key);
        }
    }
}
