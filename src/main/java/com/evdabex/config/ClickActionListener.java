/*
 * Routes a view click to one of two actions chosen by kind: 0 dismisses the target Dialog through
 * IosDialogHelper, passing along the clicked view, and 1 opens the page dialog of a target
 * PdfView.
 */
package com.evdabex.config;

import android.app.Dialog;
import android.view.View;

import app.pdf.PdfView;

public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any other kind ignores the click.
        switch (this.kind) {
            case 0:
                IosDialogHelper.dismissDialog((Dialog) this.target, view);
                return;
            case 1:
                ((PdfView) this.target).showPageDialog();
                return;
        }
    }
}
