/*
 * An exception with no message or cause that turns off suppression and stack-trace capture, so
 * throwing it is cheap.
 */
package app.sync;

public final class SyncException extends RuntimeException {
    public SyncException() {
        super(null, null, false, false);
    }
}
