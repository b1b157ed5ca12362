package androidx.camera.core;

import android.os.Parcel;

import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.internal.ads.uh;

import e2.ResultDispatcher;

import k3.ServiceInterface;

import p5.ProcessorFactory;

public final class ConcatenationProcessorFactory implements ProcessorFactory, ResultDispatcher.ResultListener {
    public static String concatIntToString(int v, String s) {
        StringBuilder sb = new StringBuilder(s);
        sb.append(v);
        return sb.toString();
    }

    public static String appendViewText(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(recyclerView.B());
        return sb.toString();
    }

    public static String concatStrings(String s1, String s2) {
        return s1 + s2;
    }

    public static ServiceInterface readBinderInterface(Parcel parcel1, Parcel parcel2) {
        ServiceInterface serviceInterface = ServiceInterface.BinderStub.asInterface(parcel1.readStrongBinder());
        uh.b(parcel2);
        return serviceInterface;
    }

    @Override // e2.ResultDispatcher.ResultListener
    public void forwardResult(ResultDispatcher.ResultSink resultSink, ResultDispatcher resultDispatcher) {
        resultSink.onComplete(resultDispatcher);
    }

    @Override // p5.ProcessorFactory
    public DualSurfaceProcessor createDualSurfaceProcessor(DynamicRange dynamicRange, LayoutSettings layoutSettings, LayoutSettings settings) {
        return new DualSurfaceProcessor(dynamicRange, layoutSettings, settings);
    }
}
