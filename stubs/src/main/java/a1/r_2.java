package a1;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call: the method name and its arguments.
 */
public final class r_2 {
    public final String m;
    public final Map<String, Object> arguments;

    public r_2(String method, Map<String, Object> arguments) {
        this.m = method;
        this.arguments = arguments;
    }

    // The argument under key, or null when the call has no such argument.
    @SuppressWarnings("unchecked")
    public <T> T B(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
