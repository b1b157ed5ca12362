/*
 * A single Runnable whose kind, fixed at construction, picks what run does with target: invoke a
 * Function0 through AdMobBridge, run an auto-show tick on a bridge, refresh a PdfView's page label
 * and then call its onReady, or cancel a print write. Target must have the type the kind expects,
 * or the cast in run throws ClassCastException.
 */
package androidx.camera.core.impl.utils.futures;

import android.print.PrintDocumentAdapter;

import com.evdabex.config.AdMobBridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.pdf.PdfView;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void run() {
        switch (this.kind) {
            case 2:
                AdMobBridge.invokeAction((Function0) this.target);
                return;
            case 3:
                AdMobBridge.runAutoShowTick((AdMobBridge) this.target);
                return;
            case 7: {
                PdfView pdfView = (PdfView) this.target;
                // A destroyed view gets neither the label update nor the onReady call.
                if (!pdfView.destroyed) {
                    pdfView.updatePageLabel();
                    Function0<Unit> action = pdfView.onReady;
                    if (action != null) {
                        action.invoke();
                        return;
                    }
                    return;
                }
                return;
            }
            // Any kind other than 2, 3 or 7, for example 0, treats target as a print write
            // callback.
            default:
                ((PrintDocumentAdapter.WriteResultCallback) this.target).onWriteCancelled();
                return;
        }
    }
}
