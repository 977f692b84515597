/*
 * Wraps two single-argument functions over a stored argument, chosen by mode. One filters map
 * entries for files under a folder path, and the other looks up a JSONObject by index in a
 * JSONArray.
 */
package app.sync;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class SyncJsonFunction implements Function1 {
    public final int mode;
    public final Object argument;

    public SyncJsonFunction(Object argument, int mode) {
        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                // Matches file entries located below the given folder path
                Map.Entry entry = (Map.Entry) obj;
                entry.getClass();
                String key = (String) entry.getKey();
                // Appending the slash means folder "a" matches "a/b.jpg" and deeper keys like
                // "a/c/d.jpg", but not "ab/c.jpg" or "a" itself.
                String prefix = ((String) this.argument).concat("/");
                key.getClass();
                // optString yields an empty string for a missing type, so entries without one are
                // rejected.
                return key.startsWith(prefix) && Objects.equals(((JSONObject) entry.getValue()).optString("type"), "file");
            }
            default:
                // optJSONObject gives null for an index out of range or a non-object element
                // instead of throwing.
                return ((JSONArray) this.argument).optJSONObject((Integer) obj);
        }
    }
}
