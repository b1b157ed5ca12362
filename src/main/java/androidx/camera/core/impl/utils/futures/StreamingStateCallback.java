package androidx.camera.core.impl.utils.futures;

import androidx.camera.view.PreviewView;
import androidx.camera.view.d_2;

import com.google.android.material.internal.CheckableImageButton;

import completer.CompleterFactory;

import concurrent.CameraProviderFuture;

import textfield.AccessibilityHelper;
import textfield.EndIconState;

import transform.CompletionListener;

/**
 * The single target is cast to a different type by each callback, so only the callback that
 * matches the object passed in may be invoked.
 */
public final class StreamingStateCallback implements CompleterFactory.AttachingResolver, CompletionListener, CheckableImageButton.a_2 {
    public final Object target;

    public StreamingStateCallback(Object target) {
        this.target = target;
    }

    @Override // completer.CompleterFactory.AttachingResolver
    public final Object attachCompleter(CompleterFactory.Completer completer) {
        return Futures.f((CameraProviderFuture) this.target, completer);
    }

    @Override // com.google.android.material.internal.CheckableImageButton.a_2
    public final void b() {
        EndIconState endIconState = (EndIconState) this.target;
        CheckableImageButton checkableImageButton = endIconState.endIconView;
        // Reapplies the tint and passes back the current content description, so the accessibility
        // text stays as it was.
        AccessibilityHelper.refreshIcon(checkableImageButton, endIconState.endIconTint, checkableImageButton.getContentDescription());
    }

    @Override // transform.CompletionListener
    public final Object apply(Object value) {
        d_2 observer = (d_2) this.target;
        // The value carries nothing. Reaching this step means the future completed, so the view is
        // reported as streaming.
        Void ignored = (Void) value;
        observer.a(PreviewView.StreamState.STREAMING);
        return null;
    }
}
