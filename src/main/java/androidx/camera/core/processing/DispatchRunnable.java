package androidx.camera.core.processing;

/**
 * kind decides the type of target: 0 is a SettableSurface, 1 is a DefaultSurfaceProcessor, and any
 * other value is a SurfaceProcessorNode. A mismatch throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                SurfaceEdge.SettableSurface.d((SurfaceEdge.SettableSurface) target);
                return;
            case 1:
                DefaultSurfaceProcessor.c((DefaultSurfaceProcessor) target);
                return;
            default:
                SurfaceProcessorNode.c((SurfaceProcessorNode) target);
                return;
        }
    }
}
