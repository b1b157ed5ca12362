package com.evdabex.config;

public final class ApiOrAdMobStringSupplier implements p5.a_2 {
    public final int kind;
    /**
     * Typed Object because kinds 0 and 1 expect an AndroidAPI and any other kind expects an
     * AdMobBridge.
     */
    public final Object source;
    public final String key;

    public ApiOrAdMobStringSupplier(int i9, Object obj, String str) {
        this.kind = i9;
        this.source = obj;
        this.key = str;
    }

    @Override // p5.a_2
    public final Object a() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.processTextCall((AndroidAPI) this.source, this.key);
            case 1:
                return AndroidAPI.processTextRequest((AndroidAPI) this.source, this.key);
            default:
                return AdMobBridge.processAdTextCall((AdMobBridge) this.source, this.key);
        }
    }
}
