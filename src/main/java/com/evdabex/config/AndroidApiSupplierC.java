package com.evdabex.config;

public final class AndroidApiSupplierC implements p5.a_2 {
    public final int kind;
    public final AndroidAPI api;

    public AndroidApiSupplierC(AndroidAPI androidAPI, int i9) {
        this.kind = i9;
        this.api = androidAPI;
    }

    @Override // p5.a_2
    public final Object a() {
        // Kind 0 runs invokeCall. Every other kind value falls through to invokeRequest.
        switch (this.kind) {
            case 0:
                return AndroidAPI.invokeCall(this.api);
            default:
                return AndroidAPI.invokeRequest(this.api);
        }
    }
}
