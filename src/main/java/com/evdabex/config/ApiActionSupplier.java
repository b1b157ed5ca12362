package com.evdabex.config;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.pdf.PdfView;

public final class ApiActionSupplier implements Function0<Object> {
    public final int kind;
    /**
     * A PdfView, which is refreshed, and Unit is returned instead of a computed value.
     */
    public final Object target;

    public ApiActionSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            default:
                ((PdfView) this.target).refreshUi();
                return Unit.INSTANCE;
        }
    }
}
