package androidx.camera.core.processing;

import android.view.Surface;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.Logger;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.view.TextureViewImpl;
import androidx.camera.view.i_2;

import completer.CompleterFactory;

import java.util.Map;

/**
 * kind 0 forwards to the surface processor, and any other kind releases a TextureView surface. The
 * four objects must match the types of the chosen kind.
 */
public final class SurfaceReleaseTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public SurfaceReleaseTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                DefaultSurfaceProcessor.d((DefaultSurfaceProcessor) this.first, (DynamicRange) this.second, (Map) this.third, (CompleterFactory.Completer) this.fourth);
                return;
            default:
                TextureViewImpl textureViewImpl = (TextureViewImpl) this.first;
                Surface surface = (Surface) this.second;
                CompleterFactory.ReleaseToken releaseToken = (CompleterFactory.ReleaseToken) this.third;
                SurfaceRequest surfaceRequest = (SurfaceRequest) this.fourth;
                Logger.d("TextureViewImpl", "Safe to release surface.");
                // The cleanup runs and is cleared before the surface is released, so it runs at
                // most once.
                i_2 surfaceCleanup = textureViewImpl.l;
                if (surfaceCleanup != null) {
                    surfaceCleanup.a();
                    textureViewImpl.l = null;
                }
                surface.release();
                // Each field is cleared only if it still holds this task's token or request, so a
                // newer surface set in the meantime is kept.
                if (textureViewImpl.g == releaseToken) {
                    textureViewImpl.g = null;
                }
                if (textureViewImpl.h == surfaceRequest) {
                    textureViewImpl.h = null;
                    return;
                }
                return;
        }
    }
}
