package androidx.camera.core.processing;

import android.content.res.Configuration;

import androidx.camera.core.SurfaceRequest;
import androidx.fragment.app.x_2;

import consumers.ValueCallback;

import java.util.Map;

/**
 * kind 0 treats target as a map and value as transformation info. Any other kind treats target as
 * the host and only checks its state.
 */
public final class ConfigurationConsumer implements ValueCallback {
    public final int kind;
    public final Object target;

    public ConfigurationConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // consumers.ValueCallback
    public final void accept(Object value) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                SurfaceProcessorNode.b((Map) target, (SurfaceRequest.TransformationInfo) value);
                return;
            default:
                x_2 host = (x_2) target;
                Configuration configuration = (Configuration) value;
                // h(false) is called only when I() is true. Otherwise the configuration change
                // leads to no action.
                if (host.I()) {
                    host.h(false);
                    return;
                }
                return;
        }
    }
}
