package p0;

public final class Logger {
    private Logger() {
    }

    // Fails with the message; each caller returns right after it.
    public static void warn(String message) {
        // Never returns normally, so whatever follows a call is never reached.
        throw new IllegalStateException(message);
    }
}
