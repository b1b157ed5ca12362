package com.evdabex.config;

public final class AndroidApiSupplierB implements p5.a_2 {
    public final int kind;
    public final AndroidAPI api;

    public AndroidApiSupplierB(AndroidAPI androidAPI, int i9) {
        this.kind = i9;
        this.api = androidAPI;
    }

    @Override // p5.a_2
    public final Object a() {
        // Kind 0 runs executeCall. Any other value, not just 1, runs executeRequest.
        switch (this.kind) {
            case 0:
                return AndroidAPI.executeCall(this.api);
            default:
                return AndroidAPI.executeRequest(this.api);
        }
    }
}
