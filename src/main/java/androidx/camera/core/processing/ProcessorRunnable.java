package androidx.camera.core.processing;

import androidx.camera.core.SurfaceRequest;

import java.util.concurrent.atomic.AtomicReference;

/**
 * kind 0 expects a SurfaceOutputImpl and an AtomicReference. Any other kind expects a
 * DefaultSurfaceProcessor and a SurfaceRequest.
 */
public final class ProcessorRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ProcessorRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                SurfaceOutputImpl.b((SurfaceOutputImpl) this.first, (AtomicReference) this.second);
                return;
            default:
                DefaultSurfaceProcessor.l((DefaultSurfaceProcessor) this.first, (SurfaceRequest) this.second);
                return;
        }
    }
}
