package androidx.camera.core;

import com.evdabex.config.PdfActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import p5.ConsentStateHolder;

import y.CompleterFactory;

public final class NamedInvoker implements CompleterFactory.AttachingResolver, ConsentStateHolder {
    public final Object target;
    public final String name;

    public NamedInvoker(String name, Object target) {
        this.target = target;
        this.name = name;
    }

    @Override // y.CompleterFactory.AttachingResolver
    public Object attachCompleter(CompleterFactory.Completer completer) {
        return SurfaceRequest.c((AtomicReference) this.target, this.name, completer);
    }

    @Override // p5.ConsentStateHolder
    public Object invoke(Object obj) {
        return PdfActivity.startSave((PdfActivity) this.target, this.name, (File) obj);
    }
}
