package com.evdabex.config;

import d5.k_2;

import app.pdf.PdfView;

public final class ApiActionSupplier implements p5.a_2 {
    public final int kind;
    /**
     * An AndroidAPI for kinds 0 to 2. For any other kind it is a PdfView, which is refreshed, and
     * k_2.a is returned instead of a computed value.
     */
    public final Object target;

    public ApiActionSupplier(int i9, Object obj) {
        this.kind = i9;
        this.target = obj;
    }

    @Override // p5.a_2
    public final Object a() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.performCall((AndroidAPI) this.target);
            case 1:
                return AndroidAPI.performRequest((AndroidAPI) this.target);
            case 2:
                return AndroidAPI.performTask((AndroidAPI) this.target);
            default:
                ((PdfView) this.target).refreshUi();
                return k_2.a;
        }
    }
}
