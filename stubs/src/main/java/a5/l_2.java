package a5;

/**
 * Stand-in for the Flutter engine's method call result: the answer a channel handler gives.
 */
public interface l_2 {
    void d(Object value);

    void a(String code, String message, Object details);

    void b();
}
