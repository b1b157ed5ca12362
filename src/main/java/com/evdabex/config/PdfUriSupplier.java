/*
 * Wraps a deferred call to PdfActivity.input, so the PDF stream for a uri and cookie is opened
 * only when invoke() runs and not when the supplier is built.
 */
package com.evdabex.config;

import android.net.Uri;

import java.io.InputStream;

import kotlin.jvm.functions.Function0;

public final class PdfUriSupplier implements Function0<InputStream> {
    public final int kind;
    public final Object target;
    public final String cookie;
    public final Uri uri;

    /**
     * Opens the PDF at uri, sending cookie with the request.
     */
    @Override
    public final InputStream invoke() {
        // kind is fixed by the constructor, and every value falls to the default branch.
        switch (this.kind) {
            default:
                return PdfActivity.input((PdfActivity) this.target, this.uri, this.cookie);
        }
    }

    /**
     * Always kind 2.
     */
    public PdfUriSupplier(PdfActivity pdfActivity, Uri uri, String cookie) {
        this.kind = 2;
        this.target = pdfActivity;
        this.uri = uri;
        this.cookie = cookie;
    }
}
