/*
 * Returns a new instance on each invoke, chosen by mode: mode 0 builds a SyncDatabase and any
 * other value builds an OriginalPreviewCache, both from the stored MainActivity.
 */
package app.sync;

import kotlin.jvm.functions.Function0;

import tr.com.brilatro.bulut_mobile.MainActivity;

public final class ServiceFactory implements Function0 {
    public final int mode;
    public final MainActivity activity;

    public ServiceFactory(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return new SyncDatabase(this.activity);
            default:
                return new OriginalPreviewCache(this.activity);
        }
    }
}
