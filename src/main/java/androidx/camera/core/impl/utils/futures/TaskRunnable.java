package androidx.camera.core.impl.utils.futures;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.print.PrintDocumentAdapter;

import androidx.profileinstaller.c_2;

import com.google.android.material.button.MaterialButton;
import com.evdabex.config.AdMobBridge;

import d5.k_2;

import deferred.DeferredAction;

import functions.Action;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledFuture;

import app.pdf.PdfView;

import profile.ProfileResultCallback;

import recreate.ActivityRecreateHelper;
import recreate.ConsumeTokenRunnable;
import recreate.UnregisterRunnable;

/**
 * kind decides the action and the type that target must have. A mismatch throws ClassCastException
 * when run, and any kind above 7 cancels a print write.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                Futures.b((ScheduledFuture) this.target);
                return;
            case 1:
                MaterialButton.a((MaterialButton) this.target);
                return;
            case 2:
                AdMobBridge.invokeAction((Action) this.target);
                return;
            case 3:
                AdMobBridge.runAutoShowTick((AdMobBridge) this.target);
                return;
            case 4: {
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone and no recreate happens.
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRecreateHelper.mainHandler;
                    Method method = ActivityRecreateHelper.relaunchMethod;
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 28 the platform recreate is used directly, with no reflection.
                    if (sdk >= 28) {
                        activity.recreate();
                        return;
                    }
                    // API 26/27 relaunch through the main thread only when the relaunch method was found
                    if (((sdk != 26 && sdk != 27) || method != null) && (ActivityRecreateHelper.stopMethod != null || ActivityRecreateHelper.legacyStopMethod != null)) {
                        // Any reflection failure here is swallowed and ends in the plain recreate
                        // below.
                        try {
                            Object token = ActivityRecreateHelper.tokenField.get(activity);
                            if (token != null) {
                                Object mainThread = ActivityRecreateHelper.mainThreadField.get(activity);
                                if (mainThread != null) {
                                    Application application = activity.getApplication();
                                    // The watcher is registered before the relaunch starts. Its
                                    // removal is posted in finally, so it is queued even if the
                                    // relaunch throws.
                                    ActivityRecreateHelper.RecreateWatcher watcher = new ActivityRecreateHelper.RecreateWatcher(activity);
                                    application.registerActivityLifecycleCallbacks(watcher);
                                    handler.post(new ConsumeTokenRunnable(watcher, token));
                                    boolean useRelaunch = sdk == 26 || sdk == 27;
                                    try {
                                        if (useRelaunch) {
                                            Boolean bool = Boolean.FALSE;
                                            // The argument count and order must match the
                                            // reflected relaunch method; all boolean flags are
                                            // false.
                                            method.invoke(mainThread, token, null, null, 0, bool, null, null, bool, bool);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        handler.post(new UnregisterRunnable(application, watcher));
                                    }
                                    // Returning here skips the fallback, so the activity is
                                    // recreated only once.
                                    return;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    // Fallback used when the reflected members are missing, the token or main
                    // thread is null, or reflection failed.
                    activity.recreate();
                    return;
                }
                return;
            }
            case 5:
                ((DeferredAction) this.target).perform();
                return;
            case 6:
                c_2.b((Context) this.target, new ProfileResultCallback(), c_2.a, false);
                return;
            case 7: {
                PdfView pdfView = (PdfView) this.target;
                // Skips the label update and the ready action once the view is destroyed.
                if (!pdfView.destroyed) {
                    pdfView.updatePageLabel();
                    Action<k_2> action = pdfView.onReady;
                    if (action != null) {
                        action.run();
                        return;
                    }
                    return;
                }
                return;
            }
            default:
                ((PrintDocumentAdapter.WriteResultCallback) this.target).onWriteCancelled();
                return;
        }
    }
}
