package util;

public final class HashUtils {
    private HashUtils() {
    }

    // Folds the string's hash into the running value: (acc + s.hashCode()) * multiplier.
    public static int combine(String s, int acc, int multiplier) {
        // int arithmetic wraps on overflow; combine("a", 0, 31) gives (0 + 97) * 31 = 3007.
        return (acc + s.hashCode()) * multiplier;
    }
}
