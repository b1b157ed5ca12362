package androidx.camera.core;

import android.graphics.drawable.Drawable;
import android.webkit.WebView;

import androidx.camera.core.imagecapture.TakePictureRequest;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;

import com.google.android.material.button.MaterialButton;
import com.evdabex.config.WebViewActivity;
import com.evdabex.config.WebViewActivity$openPopupWebView$2;

import y.CompleterFactory;

public final class RunnableDispatcher implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    public RunnableDispatcher(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                CameraX cameraX = (CameraX) this.first;
                CameraX.b((CompleterFactory.Completer) this.second, cameraX);
                return;
            case 1:
                MetadataImageReader.a((MetadataImageReader) this.first, (ImageReaderProxy.OnImageAvailableListener) this.second);
                return;
            case 2:
                TakePictureRequest.b((TakePictureRequest) this.first, (ImageCapture.OutputFileResults) this.second);
                return;
            case 3:
                DualSurfaceProcessor.f((DualSurfaceProcessor) this.first, (SurfaceOutput) this.second);
                return;
            case 4:
                MaterialButton materialButton = (MaterialButton) this.first;
                Drawable drawable = (Drawable) this.second;
                int[] states = MaterialButton.i0;
                materialButton.setIcon(drawable);
                return;
            default:
                WebViewActivity$openPopupWebView$2.openPopupWebView$lambda$1$lambda$0((WebViewActivity) this.first, (WebView) this.second);
                return;
        }
    }
}
