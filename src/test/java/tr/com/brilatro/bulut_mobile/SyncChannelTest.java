/*
 * Robolectric tests for the sync channel through the per-test Host. They cover an event history
 * kept as JSON in the brilatro_sync preferences, clamped settings, pause and resume, progress
 * notifications, WorkManager scheduling, folder picking and removal of synced files. Helpers read
 * and seed those preferences directly and find queued work by unique name or tag built from the
 * first 24 characters of the account's session fingerprint, so a new login moves a test onto other
 * work names. Several tests log out at the end, after which calls answer AUTH or false.
 */
package tr.com.brilatro.bulut_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.DocumentsContract;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.sync.SyncDatabase;
import app.sync.SyncHelper;
import example.Answer;
import storage.FolderDocumentsProvider;

public class SyncChannelTest extends Hosted {

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("brilatro_sync", Context.MODE_PRIVATE);
    }

    private void logout() {
        // Clearing every Flutter preference drops the token and scope, which the later asserts
        // treat as signed out.
        host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private String fingerprint() {
        return SyncHelper.loadAccountSnapshot(host.app).sessionFingerprint;
    }

    private String scope() {
        return SyncHelper.loadAccountSnapshot(host.app).storageScope;
    }

    private JSONArray events() throws Exception {
        // The channel answers the history as a JSON string, parsed here for index checks.
        return new JSONArray((String) host.sync("syncEvents").value);
    }

    private void seedEvents(String json) {
        prefs().edit().putString("sync_events", json).commit();
    }

    private List<WorkInfo> unique(String name) throws Exception {
        return WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(name).get();
    }

    private WorkInfo.State syncRunState() throws Exception {
        // The per-account run is unique work named with a 24-character fingerprint prefix; the
        // last WorkInfo counts as the current run, and null means none was queued.
        List<WorkInfo> infos = unique("brilatro-cloud-sync-" + fingerprint().substring(0, 24));
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    private NotificationManager notifications() {
        // Granted before anything is posted, so the shadow manager records the notifications.
        shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        return host.app.getSystemService(NotificationManager.class);
    }

    private static int progressId(String kind, String name) {
        // Masking with 0x3fffffff clears the sign bit and the next one, so a hash of -1 gives
        // 1073741823 + 2000, and every id falls between 2000 and 1073743823.
        return ((kind + ":" + name).hashCode() & 0x3fffffff) + 2000;
    }

    @Test
    public void eventHistoryIsListedAndDeletedByIndex() throws Exception {
        seedEvents("[{\"kind\":\"upload\",\"name\":\"a.jpg\"},{\"kind\":\"download\",\"name\":\"b.jpg\"}]");
        // Index 0 removes the first entry; out-of-range index 5 still answers true and changes
        // nothing.
        assertEquals(true, host.sync("deleteSyncEvent", "index", 0).value);
        assertEquals(true, host.sync("deleteSyncEvent", "index", 5).value);
        JSONArray events = events();
        assertEquals(1, events.length());
        assertEquals("b.jpg", events.getJSONObject(0).getString("name"));
    }

    @Test
    public void clearCompletedDropsCompletedNamesAndEmptySyncEntries() throws Exception {
        // A pending entry whose name embeds a.jpg, a completed a.jpg, an empty sync entry, a
        // partial sync entry and a pending b.jpg.
        seedEvents("[{\"kind\":\"upload\",\"name\":\"Yükleniyor: a.jpg\",\"complete\":false},"
                + "{\"kind\":\"upload\",\"name\":\"a.jpg\",\"complete\":true},"
                + "{\"kind\":\"sync\",\"name\":\"boş\",\"size\":0,\"offset\":0},"
                + "{\"kind\":\"sync\",\"name\":\"dolu\",\"size\":5,\"offset\":2},"
                + "{\"kind\":\"upload\",\"name\":\"b.jpg\",\"complete\":false}]");
        assertEquals(true, host.sync("clearCompletedSyncEvents").value);
        JSONArray events = events();
        // Only the partial sync entry and the pending b.jpg survive, so the pending a.jpg entry
        // goes with its completed counterpart.
        assertEquals(2, events.length());
        assertEquals("dolu", events.getJSONObject(0).getString("name"));
        assertEquals("b.jpg", events.getJSONObject(1).getString("name"));
    }

    @Test
    public void settingsHaveDefaultsAndClamps() throws Exception {
        // Defaults with nothing stored: Wi-Fi only, 10-minute timeout, no speed limits and
        // 7-minute run slices.
        assertEquals(true, host.sync("wifiOnly").value);
        assertEquals(10, host.sync("uploadTimeoutMinutes").value);
        assertEquals(0, host.sync("downloadSpeedLimitMbps").value);
        assertEquals(0, host.sync("uploadSpeedLimitMbps").value);
        assertEquals(7, host.sync("syncRunSliceMinutes").value);

        // Clamps: timeout 0 becomes 1 and 500 becomes 240, download limit -3 becomes 0, upload
        // limit 5000 becomes 1024.
        host.sync("setUploadTimeoutMinutes", "minutes", 0);
        assertEquals(1, host.sync("uploadTimeoutMinutes").value);
        host.sync("setUploadTimeoutMinutes", "minutes", 500);
        assertEquals(240, host.sync("uploadTimeoutMinutes").value);
        host.sync("setDownloadSpeedLimitMbps", "limit", -3);
        assertEquals(0, host.sync("downloadSpeedLimitMbps").value);
        host.sync("setUploadSpeedLimitMbps", "limit", 5000);
        assertEquals(1024, host.sync("uploadSpeedLimitMbps").value);
        // 30 is in range and kept; a call without minutes restores the default 7.
        host.sync("setSyncRunSliceMinutes", "minutes", 30);
        assertEquals(30, host.sync("syncRunSliceMinutes").value);
        host.sync("setSyncRunSliceMinutes");
        assertEquals(7, host.sync("syncRunSliceMinutes").value);
    }

    @Test
    public void wifiOnlyReschedulesThePeriodicSync() throws Exception {
        // With Wi-Fi only off the periodic work needs any connection; turned on, it needs an
        // unmetered one.
        assertEquals(true, host.sync("setWifiOnly", "enabled", false).value);
        assertEquals(false, host.sync("wifiOnly").value);
        WorkInfo periodic = unique("brilatro-cloud-sync").get(0);
        assertEquals(NetworkType.CONNECTED, periodic.getConstraints().getRequiredNetworkType());

        host.sync("setWifiOnly", "enabled", true);
        assertEquals(NetworkType.UNMETERED, unique("brilatro-cloud-sync").get(0).getConstraints().getRequiredNetworkType());
    }

    @Test
    public void pauseAndResumeMarkUnfinishedTransfers() throws Exception {
        NotificationManager notifications = notifications();
        seedEvents("[{\"kind\":\"upload\",\"name\":\"a.jpg\",\"complete\":false},"
                + "{\"kind\":\"download\",\"name\":\"b.jpg\",\"complete\":false},"
                + "{\"kind\":\"upload\",\"name\":\"c.jpg\",\"complete\":true,\"message\":\"Yüklendi\"},"
                + "{\"kind\":\"folder_upload\",\"name\":\"Tatil\",\"complete\":false,\"message\":\"sırada\"}]");
        host.sync("showTransferProgress", "kind", "upload", "name", "a.jpg", "transferred", 5, "total", 10);
        assertNotNull(shadowOf(notifications).getNotification(progressId("upload", "a.jpg")));

        // Pausing puts a pause message on the unfinished upload and a paused flag on the download,
        // leaves the completed and folder upload messages, and cancels the progress notification.
        assertEquals(true, host.sync("pauseSync").value);
        assertEquals(true, host.sync("syncPaused").value);
        JSONArray events = events();
        assertEquals("Duraklatıldı", events.getJSONObject(0).getString("message"));
        assertTrue(events.getJSONObject(1).getBoolean("paused"));
        assertEquals("Yüklendi", events.getJSONObject(2).getString("message"));
        assertEquals("sırada", events.getJSONObject(3).getString("message"));
        assertNull(shadowOf(notifications).getNotification(progressId("upload", "a.jpg")));

        // Resuming rewrites those messages, clears the paused flag and queues a new run.
        assertEquals(true, host.sync("resumeSync").value);
        assertEquals(false, host.sync("syncPaused").value);
        events = events();
        assertEquals("Devam ediyor", events.getJSONObject(0).getString("message"));
        assertEquals("İndiriliyor", events.getJSONObject(1).getString("message"));
        assertFalse(events.getJSONObject(1).getBoolean("paused"));
        assertEquals(WorkInfo.State.ENQUEUED, syncRunState());
    }

    @Test
    public void transferProgressIsShownAndCleared() throws Exception {
        NotificationManager notifications = notifications();
        // 512 of 1024 bytes shows as 500, so progress uses a scale of 1000, not percent.
        host.sync("showTransferProgress", "kind", "download", "name", "b.jpg", "transferred", 512, "total", 1024);
        Notification shown = shadowOf(notifications).getNotification(progressId("download", "b.jpg"));
        assertEquals("Dosya indiriliyor", shown.extras.getCharSequence("android.title").toString());
        assertEquals(500, shown.extras.getInt("android.progress"));
        // The expected size text uses String.format too, so the decimal separator follows the
        // default locale.
        assertEquals("b.jpg\nİndiriliyor · 512 B / " + String.format("%.1f KB", 1.0),
                shown.extras.getCharSequence("android.bigText").toString());

        // The id derives from kind and name, so the same pair clears it.
        host.sync("clearTransferProgress", "kind", "download", "name", "b.jpg");
        assertNull(shadowOf(notifications).getNotification(progressId("download", "b.jpg")));
    }

    @Test
    public void syncNowQueuesARunAndWritesItsStatusOnlyWithAnAccount() throws Exception {
        // syncNow clears a stored pause flag, enqueues the run and writes a checking status.
        prefs().edit().putBoolean("sync_paused", true).commit();
        assertEquals(true, host.sync("syncNow").value);
        assertEquals(false, host.sync("syncPaused").value);
        assertEquals(WorkInfo.State.ENQUEUED, syncRunState());
        assertEquals("Senkronizasyon sırası kontrol ediliyor…", host.sync("syncStatus").value);

        assertEquals(true, host.sync("stopSyncForLogout").value);
        assertEquals(WorkInfo.State.CANCELLED, syncRunState());

        // Without an account syncNow answers false and the status returns to the sign-in prompt.
        logout();
        assertEquals(false, host.sync("syncNow").value);
        assertEquals("Senkronizasyon için oturum açın", host.sync("syncStatus").value);
    }

    @Test
    public void accountContextChangedRunsTheSplitUploadStepOncePerAccount() throws Exception {
        // A repeat for the same account keeps the one queued run with the same id.
        assertEquals(true, host.sync("accountContextChanged").value);
        String name = "brilatro-cloud-sync-" + fingerprint().substring(0, 24);
        WorkInfo first = unique(name).get(0);
        assertEquals(true, host.sync("accountContextChanged").value);
        List<WorkInfo> again = unique(name);
        assertEquals(1, again.size());
        assertEquals(first.getId(), again.get(0).getId());

        // Another token changes the fingerprint, so the new account gets its split_upload_queue
        // flag and a fresh run.
        host.login("another-token");
        host.sync("accountContextChanged");
        assertTrue(prefs().getBoolean("split_upload_queue_" + fingerprint().substring(0, 24), false));
        assertEquals(WorkInfo.State.ENQUEUED, syncRunState());
    }

    @Test
    public void clearPendingSyncUploadsCancelsWorkAndRemovesResumeState() throws Exception {
        File folder = temp.newFolder("Tatil");
        // A sync run, a folder upload, a resume row and an upload cursor all exist before
        // clearing.
        host.sync("syncNow");
        host.sync("pickUploadFolder");
        host.pick(folder);
        SyncDatabase database = new SyncDatabase(host.app);
        database.insertUploadResume(scope(), "{\"uri\":\"x\"}", 4, 10, 20);
        prefs().edit().putString("upload_cursor_abc", "a.jpg").commit();

        // Clearing cancels both kinds of work, empties upload_resume, drops cursor keys and the
        // history, and sets a status.
        assertEquals(true, host.sync("clearPendingSyncUploads").value);
        assertEquals(WorkInfo.State.CANCELLED, syncRunState());
        List<WorkInfo> uploads = WorkManager.getInstance(host.app)
                .getWorkInfosByTag("brilatro-folder-upload-" + fingerprint().substring(0, 24)).get();
        assertEquals(WorkInfo.State.CANCELLED, uploads.get(0).getState());
        try (Cursor rows = database.getReadableDatabase().rawQuery("SELECT * FROM upload_resume", null)) {
            assertEquals(0, rows.getCount());
        }
        assertFalse(prefs().contains("upload_cursor_abc"));
        assertEquals(0, events().length());
        assertEquals("Takılı yüklemeler temizlendi", host.sync("syncStatus").value);

        logout();
        assertEquals("AUTH", host.sync("clearPendingSyncUploads").code);
    }

    @Test
    public void removeLocalSyncedItemDeletesTheDocumentAndItsRecord() throws Exception {
        File folder = temp.newFolder("Kamera");
        File photo = new File(folder, "a.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2});
        String uri = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri(folder),
                photo.getAbsolutePath()).toString();
        SyncDatabase database = new SyncDatabase(host.app);
        database.insertSyncFile(scope(), uri, 42, "Mobil/Kamera/a.jpg", 2, 1, "sha", 1);

        // Removal deletes the file and the record; a repeat answers true with nothing left.
        assertEquals(true, host.sync("removeLocalSyncedItem", "id", 42).value);
        assertFalse(photo.exists());
        assertNull(database.findUriByRemoteId(scope(), 42));
        assertEquals(true, host.sync("removeLocalSyncedItem", "id", 42).value);
    }

    @Test
    public void removeLocalSyncedItemKeepsTheRecordWhenTheDocumentCannotBeDeleted() throws Exception {
        File folder = temp.newFolder("Kamera");
        // This URI names a file never written, so deleting the document fails.
        String uri = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri(folder),
                new File(folder, "gone.jpg").getAbsolutePath()).toString();
        SyncDatabase database = new SyncDatabase(host.app);
        database.insertSyncFile(scope(), uri, 43, "Mobil/Kamera/gone.jpg", 2, 1, "sha", 1);

        // A failed delete answers false and keeps the record; no id answers ARG, no account AUTH.
        assertEquals(false, host.sync("removeLocalSyncedItem", "id", 43).value);
        assertEquals(uri, database.findUriByRemoteId(scope(), 43));
        assertEquals("ARG", host.sync("removeLocalSyncedItem").code);
        logout();
        assertEquals("AUTH", host.sync("removeLocalSyncedItem", "id", 43).code);
    }

    @Test
    public void pickedSyncFolderIsAddedOnceListedAndRemoved() throws Exception {
        File folder = temp.newFolder("Kamera");
        String uri = FolderDocumentsProvider.treeUri(folder).toString();
        host.sync("pickFolder");
        // The answer is the tree URI and the folder's display name.
        Answer picked = host.pick(folder);
        assertEquals(Map.of("uri", uri, "name", "Kamera"), picked.value);
        // Picking the same folder again adds no duplicate, and the periodic sync is queued.
        host.sync("pickFolder");
        host.pick(folder);
        assertEquals(Arrays.asList(Map.of("uri", uri, "name", "Kamera")), host.sync("listFolders").value);
        assertEquals(WorkInfo.State.ENQUEUED, unique("brilatro-cloud-sync").get(0).getState());

        // Removing by URI empties the list; a call without uri answers ARG.
        assertEquals(true, host.sync("removeFolder", "uri", uri).value);
        assertEquals(Arrays.asList(), host.sync("listFolders").value);
        assertEquals("ARG", host.sync("removeFolder").code);
    }

    @Test
    public void showNotificationPostsOnTheGivenChannel() throws Exception {
        NotificationManager notifications = notifications();
        // Posted with id 0 on the given channel, the body as big text.
        assertEquals(true, host.sync("showNotification", "channel", "sync", "title", "Başlık", "body", "Metin").value);
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("sync", shown.getChannelId());
        assertEquals("Başlık", shown.extras.getCharSequence("android.title").toString());
        assertEquals("Metin", shown.extras.getCharSequence("android.bigText").toString());
    }

    @Test
    public void unknownMethodsAreNotImplemented() throws Exception {
        // Both channels answer notImplemented for unknown names instead of an error code.
        assertTrue(host.sync("noSuchMethod").notImplemented);
        assertTrue(host.update("noSuchMethod").notImplemented);
    }
}
