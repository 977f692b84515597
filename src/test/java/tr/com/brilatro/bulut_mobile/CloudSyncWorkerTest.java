/*
 * Tests the sync and folder upload work end to end through the host. Each test fills a folder
 * named Kamera, lets the Flutter side pick it, and runs due work with host.work(). It then
 * compares the folder, the cloud server's files under Mobil/Kamera and the app's sync records.
 * Server changes are made with cloud.put and cloud.remove between runs, and cloud.afterChunk
 * injects a change while a transfer is under way. Records are found by the document URI of the
 * file under the picked tree, and hashes are SHA-256 hex to match lastSyncedSha.
 */
package tr.com.brilatro.bulut_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.DocumentsContract;

import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import app.sync.CachedSyncFile;
import app.sync.SyncDatabase;
import app.sync.SyncHelper;
import storage.FolderDocumentsProvider;

public class CloudSyncWorkerTest extends Hosted {
    private File root;

    @Before
    public void start() throws Exception {
        // The picked folder's name is Kamera, and its files are expected on the server under
        // Mobil/Kamera.
        root = temp.newFolder("Kamera");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The modified time is set explicitly, and each later edit uses a larger one, for example
     * 1_000_000 and then 2_000_000.
     */
    private static void write(File file, String text, long modified) throws Exception {
        Files.write(file.toPath(), bytes(text));
        file.setLastModified(modified);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Lowercase hex of the SHA-256 digest, the form lastSyncedSha is compared against.
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private SharedPreferences syncPrefs() {
        return host.app.getSharedPreferences("brilatro_sync", Context.MODE_PRIVATE);
    }

    /**
     * Builds the file's document URI from the root's tree URI with the absolute path as document
     * id, and looks it up under the account's storage scope; null means no record.
     */
    private CachedSyncFile record(String name) throws Exception {
        String uri = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri(root),
                new File(root, name).getAbsolutePath()).toString();
        return new SyncDatabase(host.app).querySyncFile(SyncHelper.loadAccountSnapshot(host.app).storageScope, uri);
    }

    // Picks the sync folder and runs the work; the next runs start from here.
    private List<String> pickAndSync() throws Exception {
        host.sync("pickFolder");
        host.pick(root);
        return host.work();
    }

    /**
     * syncEvents returns a JSON array as a string; this gives the first event of kind
     * folder_upload, or null.
     */
    private JSONObject folderUploadEvent() throws Exception {
        JSONArray events = new JSONArray((String) host.sync("syncEvents").value);
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).optString("kind").equals("folder_upload")) {
                return events.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void periodicTriggerQueuesARunThatSyncsTheFolderBothWays() throws Exception {
        write(new File(root, "a.txt"), "yerel", 1_000_000L);
        host.cloud.put("Mobil/Kamera/b.txt", bytes("uzak"));
        host.sync("pickFolder");
        host.pick(root);
        // Only the periodic trigger is left to queue the run.
        String fingerprint = SyncHelper.loadAccountSnapshot(host.app).sessionFingerprint;
        // The pick queued a one-time run under this unique name, made of the prefix and the first
        // 24 characters of the fingerprint; cancelling it leaves the periodic trigger.
        WorkManager.getInstance(host.app).cancelUniqueWork("brilatro-cloud-sync-" + fingerprint.substring(0, 24));

        // The trigger is ENQUEUED again after its run, and the sync run it queued is found and run
        // in the same work() call.
        assertEquals(Arrays.asList("periodic sync trigger: ENQUEUED", "sync run: SUCCEEDED"), host.work());
        assertArrayEquals(bytes("yerel"), host.cloud.content("Mobil/Kamera/a.txt"));
        assertEquals("uzak", read(new File(root, "b.txt")));
        CachedSyncFile uploaded = record("a.txt");
        assertEquals("Mobil/Kamera/a.txt", uploaded.remotePath);
        assertEquals(host.cloud.id("Mobil/Kamera/a.txt"), uploaded.remoteId);
        assertEquals(sha256(bytes("yerel")), uploaded.lastSyncedSha);
        assertEquals(sha256(bytes("uzak")), record("b.txt").lastSyncedSha);
        // The count is 1 because only a.txt is uploaded; b.txt comes down.
        assertTrue(((String) host.sync("syncStatus").value).endsWith("(1 dosya yüklendi)"));
    }

    @Test
    public void downloadWhoseContentDiffersFromTheSnapshotIsRefused() throws Exception {
        write(new File(root, "a.txt"), "yerel", 1_000_000L);
        host.cloud.put("Mobil/Kamera/b.txt", bytes("uzak-1"));
        // The server's file changes after the snapshot was read, keeping its size.
        host.cloud.afterChunk = () -> host.cloud.put("Mobil/Kamera/b.txt", bytes("uzak-2"));
        pickAndSync();
        // uzak-1 and uzak-2 are both six bytes, so only the content differs; the changed download
        // is not written and leaves no record.
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(root.list()));
        assertNull(record("b.txt"));

        host.cloud.afterChunk = null;
        // With no change injected, the next run downloads the current content.
        host.work();
        assertEquals("uzak-2", read(new File(root, "b.txt")));
    }

    @Test
    public void fileTheServerRefusedIsRetriedInTheNextRun() throws Exception {
        write(new File(root, "a.txt"), "telefon", 1_000_000L);
        // The server gets a file of that name while the upload runs, so its completion is refused.
        host.cloud.afterChunk = () -> host.cloud.put("Mobil/Kamera/a.txt", bytes("sunucu"));
        pickAndSync();
        // In this run the refused upload leaves the phone's file as it was.
        assertEquals("telefon", read(new File(root, "a.txt")));

        host.cloud.afterChunk = null;
        // The next run takes the server's file for a.txt and keeps the phone's content in a copy
        // under another name.
        host.work();
        assertEquals("sunucu", read(new File(root, "a.txt")));
        File[] copies = root.listFiles((dir, name) -> !name.equals("a.txt"));
        assertEquals("telefon", read(copies[0]));
    }

    @Test
    public void locallyChangedFileIsUploadedAsANewVersion() throws Exception {
        File file = new File(root, "a.txt");
        write(file, "bir", 1_000_000L);
        pickAndSync();
        write(file, "iki", 2_000_000L);
        host.work();
        assertArrayEquals(bytes("iki"), host.cloud.content("Mobil/Kamera/a.txt"));
        // The second upload makes version 2 on the server, and the record follows it.
        assertEquals(2, host.cloud.version("Mobil/Kamera/a.txt"));
        assertEquals(2, record("a.txt").remoteVersion);
    }

    @Test
    public void remotelyChangedFileReplacesTheLocalOne() throws Exception {
        write(new File(root, "a.txt"), "bir", 1_000_000L);
        pickAndSync();
        host.cloud.put("Mobil/Kamera/a.txt", bytes("sunucudan"));
        // A new local file changes the listing, so the folder is walked again.
        write(new File(root, "c.txt"), "yeni", 1_000_000L);
        // After the run the server's content is on the phone with its hash recorded, and the new
        // file is still there.
        host.work();
        assertEquals("sunucudan", read(new File(root, "a.txt")));
        assertEquals(sha256(bytes("sunucudan")), record("a.txt").lastSyncedSha);
        String[] names = root.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("a.txt", "c.txt"), Arrays.asList(names));
    }

    @Test
    public void nestedEditAndRemoteChangeAreSyncedWhileTheListingStaysTheSame() throws Exception {
        File nested = new File(root, "alt");
        nested.mkdir();
        write(new File(nested, "x.txt"), "bir", 1_000_000L);
        write(new File(root, "a.txt"), "bir", 1_000_000L);
        pickAndSync();
        host.work();
        // The nested file and a remote file change after two runs with nothing changed in between.
        write(new File(nested, "x.txt"), "iki", 2_000_000L);
        host.cloud.put("Mobil/Kamera/a.txt", bytes("sunucu"));
        host.work();
        assertArrayEquals(bytes("iki"), host.cloud.content("Mobil/Kamera/alt/x.txt"));
        assertEquals("sunucu", read(new File(root, "a.txt")));
    }

    @Test
    public void changedOnBothSidesKeepsBoth() throws Exception {
        File file = new File(root, "a.txt");
        write(file, "bir", 1_000_000L);
        pickAndSync();
        host.cloud.put("Mobil/Kamera/a.txt", bytes("sunucu"));
        write(file, "telefon", 2_000_000L);
        // The server's content wins under the name a.txt; the phone's content is kept as exactly
        // one copy, which is also uploaded under the copy's name.
        host.work();
        assertEquals("sunucu", read(file));
        assertArrayEquals(bytes("sunucu"), host.cloud.content("Mobil/Kamera/a.txt"));
        File[] copies = root.listFiles((dir, name) -> !name.equals("a.txt"));
        assertEquals(1, copies.length);
        assertEquals("telefon", read(copies[0]));
        assertArrayEquals(bytes("telefon"), host.cloud.content("Mobil/Kamera/" + copies[0].getName()));
    }

    @Test
    public void fileRemovedOnTheServerIsRemovedLocally() throws Exception {
        write(new File(root, "a.txt"), "bir", 1_000_000L);
        pickAndSync();
        host.cloud.remove("Mobil/Kamera/a.txt");
        // As in the remote change test, a new local file is added next to the removal.
        write(new File(root, "c.txt"), "yeni", 1_000_000L);
        host.work();
        assertFalse(new File(root, "a.txt").exists());
        assertNull(record("a.txt"));
        assertNotNull(host.cloud.content("Mobil/Kamera/c.txt"));
    }

    @Test
    public void incomingShareIsNotifiedOnce() throws Exception {
        // With notifications allowed, the share is posted as notification 2001.
        shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        host.cloud.share("rapor.pdf");
        pickAndSync();
        assertEquals("rapor.pdf dosyası size okuma izinlerle paylaşıldı.",
                shadowOf(notifications).getNotification(2001).extras.getString("android.bigText"));

        // After cancelling, the next run must not post the same share again.
        notifications.cancelAll();
        host.work();
        assertNull(shadowOf(notifications).getNotification(2001));
    }

    @Test
    public void pauseStopsTheRunAndTheUploadResumesFromTheServersOffset() throws Exception {
        // Ten MiB plus 10 bytes needs two chunks, at offsets 0 and 10 MiB.
        byte[] big = new byte[10 * 1024 * 1024 + 10];
        Arrays.fill(big, (byte) 7);
        Files.write(new File(root, "video.mp4").toPath(), big);
        // Pauses sync after the first chunk; the run still ends SUCCEEDED, but the file is not
        // completed.
        host.cloud.afterChunk = () -> syncPrefs().edit().putBoolean("sync_paused", true).commit();
        assertEquals("sync run: SUCCEEDED", pickAndSync().get(1));
        assertEquals("Senkronizasyon duraklatıldı; kaldığı yer korunuyor", host.sync("syncStatus").value);
        assertNull(host.cloud.content("Mobil/Kamera/video.mp4"));

        host.cloud.afterChunk = null;
        host.sync("resumeSync");
        host.work();
        // The offsets of both runs together show that 0 is sent once and the resumed run starts at
        // 10 MiB.
        assertEquals(Arrays.asList(0L, 10L * 1024 * 1024), host.cloud.chunkOffsets);
        assertArrayEquals(big, host.cloud.content("Mobil/Kamera/video.mp4"));
    }

    @Test
    public void changedLoginStopsTheRun() throws Exception {
        byte[] big = new byte[10 * 1024 * 1024 + 10];
        Files.write(new File(root, "video.mp4").toPath(), big);
        // After the first chunk the login changes and the clock moves on a second.
        host.cloud.afterChunk = () -> {
            host.login("another-token");
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        };
        pickAndSync();
        // Only the first chunk is sent, the file is never completed, and the status does not
        // report a finished sync.
        assertEquals(Arrays.asList(0L), host.cloud.chunkOffsets);
        assertNull(host.cloud.content("Mobil/Kamera/video.mp4"));
        assertFalse(((String) host.sync("syncStatus").value).startsWith("Son senkronizasyon"));
    }

    @Test
    public void pickedUploadFolderIsUploadedUnderTheParent() throws Exception {
        // Putting a file creates the Belgeler folder, whose id becomes the parent.
        host.cloud.put("Belgeler/oku.txt", bytes("x"));
        File tatil = temp.newFolder("Tatil");
        write(new File(tatil, "p1.jpg"), "foto", 1_000_000L);
        new File(tatil, "alt").mkdir();
        write(new File(tatil, "alt/p2.txt"), "not", 1_000_000L);
        host.sync("pickUploadFolder", "parentId", host.cloud.id("Belgeler"));
        // The pick answers with a map that holds the picked folder's name.
        assertEquals("Tatil", ((java.util.Map<?, ?>) host.pick(tatil).value).get("name"));

        assertEquals(Arrays.asList("folder upload: SUCCEEDED"), host.work());
        assertArrayEquals(bytes("foto"), host.cloud.content("Belgeler/Tatil/p1.jpg"));
        assertArrayEquals(bytes("not"), host.cloud.content("Belgeler/Tatil/alt/p2.txt"));
        JSONObject event = folderUploadEvent();
        assertTrue(event.getBoolean("complete"));
        assertEquals("Klasör yüklemesi tamamlandı: 2 dosya", event.getString("message"));
        // The tree holds three entries, p1.jpg, alt and alt/p2.txt, while the message counts the
        // two files.
        assertEquals(3, event.getInt("offset"));
    }

    @Test
    public void toggleFolderUploadPausesAndResumesTheJob() throws Exception {
        File tatil = temp.newFolder("Tatil");
        write(new File(tatil, "p1.jpg"), "foto", 1_000_000L);
        // Without a parentId the folder goes to the server's top level, as Tatil/p1.jpg below
        // shows.
        host.sync("pickUploadFolder");
        host.pick(tatil);
        String jobId = folderUploadEvent().getString("job_id");

        assertEquals(true, host.sync("toggleFolderUpload", "jobId", jobId, "action", "pause").value);
        // While paused, the job's work is not run, so work() returns no outcome lines.
        assertTrue(host.work().isEmpty());
        assertTrue(folderUploadEvent().getBoolean("paused"));

        assertEquals(true, host.sync("toggleFolderUpload", "jobId", jobId, "action", "resume").value);
        assertEquals(Arrays.asList("folder upload: SUCCEEDED"), host.work());
        assertArrayEquals(bytes("foto"), host.cloud.content("Tatil/p1.jpg"));
        assertTrue(folderUploadEvent().getBoolean("complete"));
    }
}
