/*
 * Collects the outcome of one call sent through MainActivity.invokeMethod. call creates an Answer,
 * hands it to the activity as the reply object and returns it at once. Whichever of d, a or b runs
 * later sets answered, and also the value, the error code and message, or notImplemented.
 */
package example;

import java.util.Map;

import a5.l_2;

import tr.com.brilatro.bulut_mobile.MainActivity;

/** Plays the Flutter side: sends a call on a channel of MainActivity and keeps its answer. */
public final class Answer implements l_2 {
    public boolean answered;
    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    public static Answer call(MainActivity activity, String channel, String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        activity.invokeMethod(channel, method, arguments, answer);
        return answer;
    }

    @Override
    public void d(Object value) {
        answered = true;
        this.value = value;
    }

    /**
     * Keeps the code and message; the details argument is dropped.
     */
    @Override
    public void a(String code, String message, Object details) {
        answered = true;
        this.code = code;
        this.message = message;
    }

    @Override
    public void b() {
        answered = true;
        notImplemented = true;
    }
}
