package com.evdabex.config;

import android.app.Dialog;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.pdf.PdfView;

/**
 * One click listener shared by several targets. The kind fixes how target is cast, so a mismatched
 * kind and target fails with ClassCastException on click.
 */
public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickActionListener(int i9, Object obj) {
        this.kind = i9;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                IosDialogHelper.dismissDialog((Dialog) this.target, view);
                return;
            case 1:
                ((PdfView) this.target).showPageDialog();
                return;
            case 2:
                ((ActionCallback) this.target).perform();
                return;
            // With a null EditText the click does nothing, and p() is not called either.
            case 3:
                y4.c_2 searchInputHolder = (y4.c_2) this.target;
                EditText editText = searchInputHolder.i;
                if (editText != null) {
                    Editable text = editText.getText();
                    // Focus moves to the field only when the clicked view itself held focus.
                    if (view.hasFocus()) {
                        searchInputHolder.i.requestFocus();
                    }
                    if (text != null) {
                        text.clear();
                    }
                    searchInputHolder.p();
                    return;
                }
                return;
            // Toggles masking. An existing PasswordTransformationMethod is removed, and anything
            // else, including none, gets one.
            default:
                y4.r_2 passwordFieldHolder = (y4.r_2) this.target;
                TextView textView = passwordFieldHolder.f;
                if (textView != null) {
                    // The cursor position is read before the toggle and restored after it, because
                    // changing the transformation method moves the cursor. A value of -1 (no
                    // selection) is not restored.
                    int selectionEnd = textView.getSelectionEnd();
                    TextView textView2 = passwordFieldHolder.f;
                    if (textView2 != null && (textView2.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        passwordFieldHolder.f.setTransformationMethod(null);
                    } else {
                        passwordFieldHolder.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        passwordFieldHolder.f.setSelection(selectionEnd);
                    }
                    passwordFieldHolder.p();
                    return;
                }
                return;
        }
    }
}
