package com.evdabex.config;

public final class AndroidApiSupplier2 implements p5.a_2 {
    public final int kind;
    public final AndroidAPI api;

    public AndroidApiSupplier2(AndroidAPI androidAPI, int i9) {
        this.kind = i9;
        this.api = androidAPI;
    }

    @Override // p5.a_2
    public final Object a() {
        // Kind 0 calls handleCall. Any other kind value falls through to handleRequest.
        switch (this.kind) {
            case 0:
                return AndroidAPI.handleCall(this.api);
            default:
                return AndroidAPI.handleRequest(this.api);
        }
    }
}
