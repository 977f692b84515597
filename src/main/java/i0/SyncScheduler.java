package i0;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.NetworkRequestCompat;

import java.util.LinkedHashSet;

import app.sync.SyncAccountSnapshot;
import app.sync.SyncHelper;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import tr.com.brilatro.bulut_mobile.CloudSyncWorker;

/**
 * Queues the sync run of the signed-in account, and builds the requests and names of its work.
 */
public final class SyncScheduler {
    private SyncScheduler() {
    }

    // False with no signed-in account; else the account's sync run is queued with the policy.
    public static boolean schedule(Context context, ExistingWorkPolicy policy) {
        SyncAccountSnapshot snapshot = SyncHelper.loadAccountSnapshot(context);
        if (snapshot == null) {
            return false;
        }
        String fingerprint = snapshot.sessionFingerprint;
        WorkManagerImpl.getInstance(context).enqueueUniqueWork(
                "brilatro-cloud-sync-" + StringsKt.take(fingerprint, 24), policy, buildRequest(context, fingerprint));
        return true;
    }

    public static OneTimeWorkRequest buildRequest(Context context, String fingerprint) {
        // Wi-Fi only is the default, as in the periodic sync.
        boolean wifiOnly = context.getSharedPreferences("brilatro_sync", 0).getBoolean("wifi_only", true);
        Data input = new Data.Builder().putString("account_scope", fingerprint).build();
        return new OneTimeWorkRequest.Builder(CloudSyncWorker.class)
                .setConstraints(constraints(wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED))
                .setInputData(input)
                .build();
    }

    public static Constraints workConstraints() {
        return constraints(NetworkType.CONNECTED);
    }

    private static Constraints constraints(NetworkType networkType) {
        // Only the network type is a condition; the other flags are off and the trigger set is
        // empty.
        return new Constraints(new NetworkRequestCompat(null), networkType, false, false, false, false, -1L, -1L,
                CollectionsKt.toSet(new LinkedHashSet<>()));
    }

    // The unique name of one folder upload job of the session.
    public static String uniqueName(String fingerprint, String jobId) {
        // At most 23 + 16 + 1 + 16 = 56 characters. Two jobs whose ids share their first 16
        // characters get the same name.
        return "brilatro-folder-upload-" + StringsKt.take(fingerprint, 16) + "-" + StringsKt.take(jobId, 16);
    }

    // Fails as Data.Builder.build() does when the data is too large to be stored.
    public static void prepareInput(Data data) {
        // The copy is built only for its size check and then dropped.
        new Data.Builder().putAll(data).build();
    }
}
