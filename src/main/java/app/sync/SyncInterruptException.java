/*
 * An exception with no message or cause that turns off suppression and stack-trace capture, so
 * throwing it is cheap.
 */
package app.sync;

public final class SyncInterruptException extends RuntimeException {
    public SyncInterruptException() {
        super(null, null, false, false);
    }
}
