package com.evdabex.config;

/**
 * Holds an AndroidAPI and a key for one of two text handlers. The kind value chooses which handler
 * runs when a() is called.
 */
public final class AndroidApiStringSupplier implements p5.a_2 {
    public final int kind;
    public final AndroidAPI api;
    public final String key;

    public AndroidApiStringSupplier(AndroidAPI androidAPI, String str, int i9) {
        this.kind = i9;
        this.api = androidAPI;
        this.key = str;
    }

    @Override // p5.a_2
    public final Object a() {
        // Kind 0 calls handleTextCall. Every other value, not only 1, goes to handleTextRequest.
        switch (this.kind) {
            case 0:
                return AndroidAPI.handleTextCall(this.api, this.key);
            default:
                return AndroidAPI.handleTextRequest(this.api, this.key);
        }
    }
}
