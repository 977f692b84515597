/*
 * Builds the real MainActivity with Robolectric, outside the Host, and checks that syncStatus on
 * its sync channel follows sign-in: empty preferences answer the sign-in prompt, and once a token,
 * account scope and server sit in the Flutter preferences it answers the not-yet-synced status.
 */
package tr.com.brilatro.bulut_mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import example.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void syncStatusFollowsTheLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Senkronizasyon için oturum açın",
                Answer.call(activity, activity.syncChannel, "syncStatus", null).value);

        // Committed synchronously so the next call already sees the login.
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.token", "token-1")
                .putString("flutter.sync_account_scope", "user-1")
                .putString("flutter.server", "http://127.0.0.1:9/api/v1/")
                .commit();
        assertEquals("Henüz senkronize edilmedi",
                Answer.call(activity, activity.syncChannel, "syncStatus", null).value);
    }
}
