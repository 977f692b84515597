package tasks;

import a5.l_2;

import kotlin.jvm.functions.Function0;

import tr.com.brilatro.bulut_mobile.MainActivity;

/**
 * Runs a media task on the io thread, then answers on the main thread: its value, or the
 * "MEDIA" error.
 */
public final class PathEntry implements Runnable {
    public final int mode;
    public final Function0 task;
    public final MainActivity activity;
    public final l_2 result;

    public PathEntry(Function0 task, MainActivity activity, l_2 result, int mode) {
        this.mode = mode;
        this.task = task;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            // The task runs on the calling thread; only the answer is posted to the UI thread.
            final Object value = this.task.invoke();
            this.activity.runOnUiThread(() -> this.result.d(value));
        } catch (Throwable failure) {
            final String message = failure.getMessage();
            this.activity.runOnUiThread(() -> this.result.a("MEDIA", message == null ? "Yerel medya işlemi tamamlanamadı" : message, null));
        }
    }
}
