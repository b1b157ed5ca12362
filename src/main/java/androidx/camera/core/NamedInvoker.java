/*
 * Binds a target and a name into a one-argument function. Invoking it with a file starts a save
 * through a static activity method and returns that method's result.
 */
package androidx.camera.core;

import com.evdabex.config.PdfActivity;

import java.io.File;

import kotlin.jvm.functions.Function1;

public final class NamedInvoker implements Function1<Object, Object> {
    public final Object target;
    public final String name;

    public NamedInvoker(String name, Object target) {
        this.target = target;
        this.name = name;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object file) {
        // The target must be a PdfActivity and the argument a File, or the casts throw
        // ClassCastException.
        return PdfActivity.startSave((PdfActivity) this.target, this.name, (File) file);
    }
}
