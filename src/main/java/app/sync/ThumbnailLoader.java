/*
 * Defers a call to MainActivity.createThumbnail with the stored remote id and MIME prefix and the
 * fixed values 100 and true, returning whatever that call returns.
 */
package app.sync;

import kotlin.jvm.functions.Function0;

import tr.com.brilatro.bulut_mobile.MainActivity;

public final class ThumbnailLoader implements Function0 {
    public final MainActivity activity;
    public final Long remoteId;
    public final String mimePrefix;

    public ThumbnailLoader(MainActivity activity, Long remoteId, String mimePrefix) {
        this.activity = activity;
        this.remoteId = remoteId;
        this.mimePrefix = mimePrefix;
    }

    @Override
    public final Object invoke() {
        return this.activity.createThumbnail(this.remoteId, this.mimePrefix, 100, true);
    }
}
