package d6;

import androidx.documentfile.provider.DocumentFile;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

/**
 * Modes 1-3 give the sort keys of a listing (folders first, then name ignoring case, then name);
 * every other mode formats a byte as two lowercase hex digits.
 */
public final class SyncLambda implements Function1 {
    public final int mode;

    public SyncLambda(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 1:
                // Folders give false, and false sorts before true, so folders come first.
                return !((DocumentFile) obj).isDirectory();
            case 2: {
                String name = ((DocumentFile) obj).getName();
                // The root locale keeps the key the same under every device locale; a null name
                // gives a null key.
                return name == null ? null : name.toLowerCase(Locale.ROOT);
            }
            case 3:
                return ((DocumentFile) obj).getName();
            default:
                // The argument must be a Byte; negatives wrap, so (byte) -1 gives "ff".
                return String.format("%02x", (Byte) obj);
        }
    }
}
