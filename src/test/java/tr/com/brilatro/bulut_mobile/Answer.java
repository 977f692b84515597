package tr.com.brilatro.bulut_mobile;

import java.util.Map;

import a5.l_2;

/** Plays the Flutter side: sends a call on a channel of MainActivity and keeps its answer. */
final class Answer implements l_2 {
    boolean answered;
    Object value;
    String code;
    String message;
    boolean notImplemented;

    static Answer call(MainActivity activity, String channel, String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        activity.invokeMethod(channel, method, arguments, answer);
        return answer;
    }

    @Override
    public void d(Object value) {
        answered = true;
        this.value = value;
    }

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
