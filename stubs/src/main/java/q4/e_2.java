package q4;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import a1.r_2;
import a5.l_2;
import b5.m_2;

/**
 * Stand-in for the Flutter host activity: keeps the method channels by name, and lets the host
 * (the example, the tests) send a call on a channel and get the handler's answer.
 */
public class e_2 extends Activity {
    private final Map<String, m_2> channels = new HashMap<>();

    public final void setMethodCallHandler(String channel, m_2 handler) {
        channels.put(channel, handler);
    }

    public final void invokeMethod(String channel, String method, Map<String, Object> arguments, l_2 result) {
        m_2 handler = channels.get(channel);
        if (handler == null) {
            result.b();
            return;
        }
        try {
            handler.h(new r_2(method, arguments), result);
        } catch (Exception error) {
            // The engine answers a handler's uncaught failure as an error.
            result.a("error", error.getMessage(), null);
        }
    }
}
