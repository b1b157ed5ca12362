package androidx.camera.core;

import android.view.View;
import android.widget.LinearLayout;

import androidx.camera.core.impl.LiveDataObservable;

import com.google.android.material.button.MaterialButton;
import com.evdabex.config.AndroidAPI;
import com.evdabex.config.WebViewActivity;

import y.CompleterFactory;

public final class RunnableDispatcherB implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    public RunnableDispatcherB(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ImageAnalysis.b((SafeCloseImageReaderProxy) this.first, (SafeCloseImageReaderProxy) this.second);
                return;
            case 1:
                LiveDataObservable.c((LiveDataObservable) this.first, (CompleterFactory.Completer) this.second);
                return;
            case 2:
                MaterialButton materialButton = (MaterialButton) this.first;
                Runnable runnable = (Runnable) this.second;
                int[] states = MaterialButton.i0;
                runnable.run();
                LinearLayout.LayoutParams layoutParams = materialButton.U;
                if (layoutParams != null) {
                    materialButton.setLayoutParams(layoutParams);
                    materialButton.U = null;
                    materialButton.R = Integer.MIN_VALUE;
                }
                materialButton.requestLayout();
                return;
            case 3:
                AndroidAPI.handleText((AndroidAPI) this.first, (String) this.second);
                return;
            default:
                WebViewActivity.hideSplash2$lambda$12$lambda$11((View) this.first, (WebViewActivity) this.second);
                return;
        }
    }
}
