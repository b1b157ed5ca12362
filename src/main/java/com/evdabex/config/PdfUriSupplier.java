package com.evdabex.config;

import android.net.Uri;

public final class PdfUriSupplier implements p5.a_2 {
    public final int kind;
    public final Object target;
    public final String key;
    /**
     * Typed Comparable so it can hold the String used by kinds 0 and 1 and the Uri used by kind 2.
     */
    public final Comparable uri;

    public PdfUriSupplier(AndroidAPI androidAPI, String str, String str2, int i9) {
        this.kind = i9;
        this.target = androidAPI;
        this.key = str;
        this.uri = str2;
    }

    @Override // p5.a_2
    public final Object a() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.handlePairCall((AndroidAPI) this.target, this.key, (String) this.uri);
            case 1:
                return AndroidAPI.handlePairRequest((AndroidAPI) this.target, this.key, (String) this.uri);
            default:
                return PdfActivity.openInputStream2((PdfActivity) this.target, (Uri) this.uri, this.key);
        }
    }

    /**
     * Always kind 2. For this kind, a() passes uri before key, while kinds 0 and 1 pass key first.
     */
    public PdfUriSupplier(PdfActivity pdfActivity, Uri uri, String str) {
        this.kind = 2;
        this.target = pdfActivity;
        this.uri = uri;
        this.key = str;
    }
}
