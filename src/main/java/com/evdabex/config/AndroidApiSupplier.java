package com.evdabex.config;

public final class AndroidApiSupplier implements functions.Action {
    public final int kind; // 0 = getInputStreamTask, 1 = getPingTask
    public final AndroidAPI api;
    public AndroidApiSupplier(AndroidAPI api, int kind) { this.kind = kind; this.api = api; }
    public Object invoke() {
        // Only kind 0 returns the input stream task; every other value gives the ping task.
        switch (kind) {
            case 0: return AndroidAPI.getInputStreamTask(api);
            default: return AndroidAPI.getPingTask(api);
        }
    }
}
