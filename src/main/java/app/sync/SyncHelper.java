/*
 * Gathers the helpers the sync code shares: reading the signed-in account from shared preferences,
 * posting notifications on a fixed set of channels, formatting byte counts, hashing strings to
 * SHA-256 hex, and storing each account scope's list of sync roots. loadAccountSnapshot normalizes
 * the server address and derives the session and scope fingerprints that SyncAccountSnapshot
 * carries. Notification methods check permission and ensure the channels before every post. Root
 * storage first moves a legacy unscoped list under the calling scope, once, guarded by a flag and
 * a lock on the shared instance.
 */
package app.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;


import tr.com.brilatro.bulut_mobile.MainActivity;
import tr.com.brilatro.bulut_mobile.R;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class SyncHelper {
    private static final String CHANNEL_UPLOADS = "uploads";
    private static final String CHANNEL_TRANSFERS = "transfers";
    private static final String CHANNEL_SYNC = "sync";
    private static final String CHANNEL_ERRORS = "errors";
    private static final String CHANNEL_SHARES = "shares";
    /**
     * The monitor of this shared instance guards migrateRoots, so migration is serialized only
     * among callers that go through this same instance.
     */
    public static final SyncHelper INSTANCE = new SyncHelper();
    private static final String PREFS_NAME = "FlutterSharedPreferences";
    /**
     * Token, scope and server live in this preferences file, while the roots and the migration
     * flag live in the separate file named by LOCAL_FILES_PREFS_NAME.
     */
    private static final String KEY_TOKEN = "flutter.token";
    private static final String KEY_ACCOUNT_SCOPE = "flutter.sync_account_scope";
    private static final String KEY_SERVER = "flutter.server";
    private static final String DEFAULT_SERVER = "https://server.example";
    private static final String ROOTS_PREFIX = "roots_";
    private static final String ROOTS_MIGRATED_KEY = "account_roots_migrated_v1";
    private static final String LOCAL_FILES_PREFS_NAME = "brilatro_sync";

    public static boolean canPostNotifications(Context context) {
        // Before API 33 there is no runtime notification permission, so the user's app-level
        // notification setting decides; from API 33 on, the POST_NOTIFICATIONS grant decides.
        return Build.VERSION.SDK_INT < 33 ? NotificationManagerCompat.from(context).areNotificationsEnabled() : ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0;
    }

    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        Object systemService = context.getSystemService("notification");
        NotificationManager notificationManager = (NotificationManager) systemService;
        ensureChannel(notificationManager, CHANNEL_UPLOADS, "Yüklemeler", 2);
        ensureChannel(notificationManager, CHANNEL_TRANSFERS, "Dosya aktarımları", 2);
        ensureChannel(notificationManager, CHANNEL_SYNC, "Senkronizasyon", 3);
        ensureChannel(notificationManager, CHANNEL_ERRORS, "Hatalar", 4);
        ensureChannel(notificationManager, CHANNEL_SHARES, "Dosya paylaşımları", 4);
    }

    public static final void ensureChannel(NotificationManager notificationManager, String str, String str2, int i) {
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(str);
        // A missing channel is created, and an existing one whose importance differs from the
        // requested level is registered again with the same id, name and level.
        if (notificationChannel == null || notificationChannel.getImportance() != i) {
            notificationManager.createNotificationChannel(new NotificationChannel(str, str2, i));
        }
    }

    public static SyncAccountSnapshot loadAccountSnapshot(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        // A missing or blank token, after trimming, means there is no usable session, so null is
        // returned before the scope or server is read; a blank scope also yields null.
        String string = sharedPreferences.getString(KEY_TOKEN, null);
        if (string != null) {
            string = StringsKt.trim((CharSequence) string).toString();
        }
        String str = string;
        if (str == null) {
            str = "";
        }
        if (StringsKt.isBlank(str)) {
            return null;
        }
        String string2 = sharedPreferences.getString(KEY_ACCOUNT_SCOPE, null);
        if (string2 != null) {
            string2 = StringsKt.trim((CharSequence) string2).toString();
        }
        String str2 = string2;
        if (str2 == null) {
            str2 = "";
        }
        if (StringsKt.isBlank(str2)) {
            return null;
        }
        String string3 = sharedPreferences.getString(KEY_SERVER, DEFAULT_SERVER);
        if (string3 == null) {
            string3 = DEFAULT_SERVER;
        }
        String strTrim = StringsKt.trim((CharSequence) string3).toString();
        while (strTrim.length() > 0 && strTrim.charAt(strTrim.length() - 1) == '/') {
            strTrim = strTrim.substring(0, strTrim.length() - 1);
        }
        String strCanonicalServer = strTrim;
        if (strCanonicalServer.endsWith("/api/v1")) {
            strCanonicalServer = strCanonicalServer.substring(0, strCanonicalServer.length() - 7);
        }
        while (strCanonicalServer.length() > 0 && strCanonicalServer.charAt(strCanonicalServer.length() - 1) == '/') {
            strCanonicalServer = strCanonicalServer.substring(0, strCanonicalServer.length() - 1);
        }
        // The session fingerprint hashes server and token together, so a change to either gives a
        // new value. The storage scope hashes only the account scope, so it stays the same across
        // servers and token changes for one account.
        return new SyncAccountSnapshot(strCanonicalServer, str, sha256Fingerprint(strCanonicalServer + "\nsession\n" + str), sha256Fingerprint("account\n".concat(str2)));
    }

    public static String formatBytes(long j) {
        // Values below 1024 are shown as whole bytes. Otherwise the loop starts at index -1 and
        // divides until the value drops below 1024 or TB is reached, so 1536 becomes "1.5 KB" and
        // anything past 1024 TB stays in TB. String.format uses the default locale, so the decimal
        // separator can differ.
        if (j < 1024) {
            return j + " B";
        }
        double d = j;
        String[] strArr = {"KB", "MB", "GB", "TB"};
        int i = -1;
        while (d >= 1024.0d && i < 3) {
            d /= 1024.0d;
            i++;
        }
        return String.format("%.1f %s", Arrays.copyOf(new Object[]{Double.valueOf(d), strArr[i]}, 2));
    }

    public static void showNotification(Context context, String str, String str2, String str3, int i) {
        if (!canPostNotifications(context)) {
            return;
        }
        createNotificationChannels(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, str);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(str2);
        NotificationCompat.BigTextStyle expandedTextStyle = new NotificationCompat.BigTextStyle();
        expandedTextStyle.bigText(str3);
        notificationBuilder.setStyle(expandedTextStyle);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(603979776);
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 201326592);
        notificationBuilder.setContentIntent(activity);
        NotificationManagerCompat.from(context).notify(i, notificationBuilder.build());
    }

    public static void showTransferProgress(Context context, String str, String str2, long j, long j2, String str3) {
        // Stable notification id per transfer direction and file name
        int iHashCode = ((str + ":" + str2).hashCode() & 0x3fffffff) + 2000;
        // The mask keeps the hash non-negative and below 2^30, and adding 2000 puts every transfer
        // id between 2000 and 2^30 + 1999. The same direction and name always map to the same id,
        // so later calls update one notification in place.
        if (!canPostNotifications(context)) {
            return;
        }
        createNotificationChannels(context);
        long j3 = 0;
        // Negative totals and counts are clamped to zero, and a zero total counts as unknown. With
        // a known total, 250 of 1000 bytes gives a bar value of 250 out of 1000, and min caps any
        // overshoot at 1000.
        if (j2 < 0) {
            j2 = 0;
        }
        if (j >= 0) {
            j3 = j;
        }
        // Progress is reported in tenths of a percent
        int i = j2 > 0 ? (int) ((Math.min(j3, j2) * 1000) / j2) : 0;
        String str4 = str.equals("download") ? "Dosya indiriliyor" : "Dosya yükleniyor";
        // With a known total, the expanded text shows the name and then the status with done and
        // total sizes, such as "a.txt\nstatus · 1.5 KB / 3.0 KB"; with an unknown total it shows
        // only the status, and the bar is indeterminate.
        String str5 = str2 + "\n" + (j2 > 0 ? str3 + " · " + formatBytes(j3) + " / " + formatBytes(j2) : str3);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_TRANSFERS);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(str4);
        notificationBuilder.setContentText(str2);
        notificationBuilder.setSubText(str3);
        NotificationCompat.BigTextStyle expandedTextStyle = new NotificationCompat.BigTextStyle();
        expandedTextStyle.bigText(str5);
        notificationBuilder.setStyle(expandedTextStyle);
        // Ongoing and not auto-cancelled, the notification stays until another notify with the
        // same id replaces it or it is cancelled; setOnlyAlertOnce keeps repeated updates silent.
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        boolean indeterminate = j2 <= 0;
        notificationBuilder.setProgress(1000, i, indeterminate);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(603979776);
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 201326592);
        notificationBuilder.setContentIntent(activity);
        NotificationManagerCompat notificationHelper = NotificationManagerCompat.from(context);
        Notification notificationBuild = notificationBuilder.build();
        notificationHelper.notify(iHashCode, notificationBuild);
    }

    public static String sha256Fingerprint(String str) {
        try {
            // The digest is 32 bytes, which gives 64 lowercase hex characters; the -1 limit means
            // the joined string is never truncated.
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            byte[] bArrDigest = MessageDigest.getInstance("SHA-256").digest(bytes);
            // Hex-encodes each byte of the digest
            return ArraysKt.joinToString(bArrDigest, "", "", "", -1, "...", b -> String.format("%02x", b));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void migrateRoots(Context context, String storageScope) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LOCAL_FILES_PREFS_NAME, 0);
        // The flag is checked once without the lock for the common already-migrated case, then
        // again inside the lock, so two concurrent first calls migrate only once.
        if (sharedPreferences.getBoolean(ROOTS_MIGRATED_KEY, false)) {
            return;
        }
        synchronized (this) {
            if (sharedPreferences.getBoolean(ROOTS_MIGRATED_KEY, false)) {
                return;
            }
            String string = sharedPreferences.getString("roots", "[]");
            if (string == null) {
                string = "[]";
            }
            // The legacy list goes under the scope of whichever call migrates first, and scopes
            // seen later start from "[]". commit writes synchronously, so the flag is stored
            // before the lock is released.
            sharedPreferences.edit().putString(ROOTS_PREFIX.concat(storageScope), string).remove("roots").remove("next_root_index").remove("local_files").putBoolean(ROOTS_MIGRATED_KEY, true).commit();
        }
    }

    public final ArrayList<String> loadRoots(Context context, String rootsAccountScope) {
        try {
            // Migration runs first, so any pending legacy list has been moved before the scoped
            // key is read.
            migrateRoots(context, rootsAccountScope);
            SharedPreferences sharedPreferences = context.getSharedPreferences(LOCAL_FILES_PREFS_NAME, 0);
            String rootsKey = ROOTS_PREFIX.concat(rootsAccountScope);
            String string = sharedPreferences.getString(rootsKey, "[]");
            if (string == null) {
                string = "[]";
            }
            // Stored text that is not a JSON array throws, and the exception is rethrown
            // unchecked; an empty array yields an empty list.
            JSONArray jSONArray = new JSONArray(string);
            IntRange indexRange = RangesKt.until(0, jSONArray.length());
            ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indexRange, 10));
            Iterator<Integer> it = indexRange.iterator();
            while (((IntIterator) it).hasNext()) {
                arrayList.add(jSONArray.getString(((IntIterator) it).nextInt()));
            }
            return arrayList;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void saveRoots(Context context, String rootsAccountScope, ArrayList<String> roots) {
        migrateRoots(context, rootsAccountScope);
        SharedPreferences.Editor editorEdit = context.getSharedPreferences(LOCAL_FILES_PREFS_NAME, 0).edit();
        String rootsKey = ROOTS_PREFIX.concat(rootsAccountScope);
        String string = new JSONArray(roots).toString();
        // apply writes asynchronously, unlike the commit in migrateRoots, and the whole list
        // replaces what was stored before.
        editorEdit.putString(rootsKey, string).apply();
    }

    // Rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
