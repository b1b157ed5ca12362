/*
 * Static helpers, plus an instance that acts as both a window-insets listener and an
 * activity-result callback. Each callback passes its event to a static method of an activity
 * class. The closing helper handles two kinds of resource: those closed directly, and executor
 * services, which are shut down and then awaited. The class has no fields, so instances share no
 * state.
 */
package androidx.camera.camera2.internal.compat.workaround;

import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.internal.zzv;
import com.evdabex.config.PdfActivity;
import com.evdabex.config.WebViewActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ResultCallbackHandler implements OnApplyWindowInsetsListener, ActivityResultCallback<Object> {
    /**
     * The map is raw and the ints are boxed. If k1 equals k2, the second put overwrites the first
     * and only v2 remains.
     */
    public static void putIntPair(int v1, HashMap map, String k1, int v2, String k2) {
        map.put(k1, v1);
        map.put(k2, v2);
    }

    // Closes an AutoCloseable, or shuts an ExecutorService down and waits until it has terminated.
    public static void closePageOrExecutor(PdfRenderer.Page pdfPage) throws Exception {
        if (pdfPage instanceof AutoCloseable) {
            pdfPage.close();
            return;
        }
        if (!((Object) pdfPage instanceof ExecutorService)) {
            throw new IllegalArgumentException();
        }
        ExecutorService executorService = (ExecutorService) (Object) pdfPage;
        // The process-wide common pool is returned from untouched rather than shut down.
        if (executorService == ForkJoinPool.commonPool()) {
            return;
        }
        // An executor that has already terminated returns here without shutdown being called.
        boolean terminated = executorService.isTerminated();
        if (terminated) {
            return;
        }
        // shutdown refuses new tasks but lets queued ones finish, and the loop then waits in
        // one-day slices until termination is reported.
        executorService.shutdown();
        boolean interrupted = false;
        while (!terminated) {
            try {
                terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                // The first interrupt escalates to shutdownNow, which interrupts running tasks;
                // later interrupts are ignored and waiting continues.
                if (!interrupted) {
                    executorService.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            // Catching InterruptedException cleared the thread's interrupt flag, so it is set
            // again here for callers to see.
            Thread.currentThread().interrupt();
        }
    }

    public static void putTimestampExtra(String key, Bundle bundle) {
        // Overwrites any value already stored under key with the long returned by the chained
        // call.
        bundle.putLong(key, zzv.zzC().a());
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object results) {
        // The result is cast to a raw Map, so any other result type throws ClassCastException.
        WebViewActivity.onLaunchPermissionsResult((Map) results);
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Returns whatever insets the activity helper returns, so that helper decides what is
        // consumed.
        return PdfActivity.applySystemInsets(view, insets);
    }
}
