package com.evdabex.config;

import android.net.Uri;

import java.io.InputStream;

import kotlin.jvm.functions.Function0;

public final class PdfUriSupplier implements Function0<InputStream> {
    public final int kind;
    public final Object target;
    public final String key;
    public final Comparable uri;

    /**
     * Opens the PDF at uri, sending key as its cookie.
     */
    @Override
    public final InputStream invoke() {
        switch (this.kind) {
            default:
                return PdfActivity.input((PdfActivity) this.target, (Uri) this.uri, this.key);
        }
    }

    /**
     * Always kind 2.
     */
    public PdfUriSupplier(PdfActivity pdfActivity, Uri uri, String str) {
        this.kind = 2;
        this.target = pdfActivity;
        this.uri = uri;
        this.key = str;
    }
}
