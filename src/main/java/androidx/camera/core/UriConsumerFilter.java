package androidx.camera.core;

import android.net.Uri;
import android.util.Size;

import androidx.camera.core.impl.utils.futures.AsyncFunction;
import androidx.camera.core.resolutionselector.ResolutionFilter;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.evdabex.config.WebViewActivity;

import d.ObjectConsumer;

import java.util.List;

import c5.CameraProviderFuture;

import p5.ConsentStateHolder;

public final class UriConsumerFilter implements ResolutionFilter, AsyncFunction, ObjectConsumer {
    public final Object target;

    public UriConsumerFilter(Object target) {
        this.target = target;
    }

    @Override
    public CameraProviderFuture apply(Object obj) {
        return ProcessCameraProvider.a((ConsentStateHolder) this.target, obj);
    }

    @Override // d.ObjectConsumer
    public void accept(Object obj) {
        WebViewActivity.onFilePicked_onFilePicked((WebViewActivity) this.target, (Uri) obj);
    }

    @Override // androidx.camera.core.resolutionselector.ResolutionFilter
    public List filter(List list, int i) {
        return ImageAnalysis.d((Size) this.target, list, i);
    }
}
