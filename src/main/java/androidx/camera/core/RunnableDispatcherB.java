/*
 * A Runnable holding a type code and two objects; whatever the type, it calls hideSplash on the
 * WebViewActivity in the second slot.
 */
package androidx.camera.core;

import com.evdabex.config.WebViewActivity;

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
            default:
                ((WebViewActivity) this.second).hideSplash();
                return;
        }
    }
}
