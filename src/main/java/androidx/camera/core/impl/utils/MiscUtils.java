package androidx.camera.core.impl.utils;

import android.os.Parcel;

import binder.ServiceInterface;

import com.google.android.gms.internal.ads.rs0;

import dispatch.ResultDispatcher;

import functions.ConsentStateHolder;

import app.pdf.ScrubberView;

public final class MiscUtils implements ResultDispatcher.ResultListener, ConsentStateHolder {
    /**
     * Multiplies before dividing, so integer division truncates only once. For example, value 5,
     * factor 3, divisor 2 and offset 1 give 15/2+1 = 8, and the result is then raised to minimum
     * if it is lower.
     */
    public static int scaleWithMinimum(int value, int factor, int divisor, int offset, int minimum) {
        return Math.max(((factor * value) / divisor) + offset, minimum);
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static ServiceInterface readServiceInterface(Parcel parcel) {
        ServiceInterface service = ServiceInterface.BinderStub.asInterface(parcel.readStrongBinder());
        // The parcel is recycled right after the binder is read, so the caller must not read from
        // it again.
        parcel.recycle();
        return service;
    }

    public static void logWithNumber(int number, String prefix, String tag) {
        rs0.f(tag, new StringBuilder(prefix).append(number).toString());
    }

    @Override // dispatch.ResultDispatcher.ResultListener
    public final void onResult(ResultDispatcher.ResultSink resultSink, ResultDispatcher resultDispatcher) {
        resultSink.deliver(resultDispatcher);
    }

    @Override // functions.ConsentStateHolder
    public final Object invoke(Object value) {
        ((Float) value).floatValue();
        int labelMode = ScrubberView.labelMode;
        return "";
    }
}
