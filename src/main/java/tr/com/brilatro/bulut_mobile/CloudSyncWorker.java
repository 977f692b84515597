/*
 * Runs as a WorkManager job that keeps chosen local document-tree folders in step with a remote
 * file service over an authenticated JSON HTTP API, or uploads one picked folder tree on request.
 * doWork picks the mode from the input data. Folder sync walks each saved root and compares local
 * content hashes with a fetched server snapshot and with the last synced state kept in
 * SyncDatabase. It then uploads, downloads, moves or keeps conflict copies. Folder upload walks
 * the tree with a saved cursor. Both modes poll a shared time-slice deadline, a pause flag and an
 * account-session check between steps, and enqueue a follow-up job when the slice ends.
 */
package tr.com.brilatro.bulut_mobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import d6.SyncLambda;

import app.sync.CachedSyncFile;
import app.sync.CachedSyncFolder;
import app.sync.SyncAccountSnapshot;
import app.sync.SyncDatabase;
import app.sync.SyncException;
import app.sync.SyncHelper;
import app.sync.SortComparator;
import app.sync.SyncInterruptException;
import app.sync.SyncJsonFunction;
import app.sync.TieBreakComparator;
import app.sync.UploadEntry;

import i0.SyncScheduler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p0.Logger;

/**
 * The fields hold the state of one run: counters, throttle timestamps, the deadline and two caches
 * that are filled at the start of a mode and read by the helpers below.
 */
public final class CloudSyncWorker extends Worker {
    /**
     * Holds the pause flag, time-slice length, speed limits, root cursors, upload cursors, status
     * strings and the sync_events list that the methods below read and write.
     */
    public final SharedPreferences prefs;
    /**
     * Opened in the constructor and closed by doWork on every path, so no method may use it after
     * doWork returns.
     */
    public final SyncDatabase database;
    /**
     * Set in doWork only after the requested scope matches the current session; most methods below
     * dereference it, so they must not run before that.
     */
    public SyncAccountSnapshot account;
    /**
     * Reset to zero at the start of each mode and raised once per finished upload; used in status
     * and notification texts.
     */
    public int uploadedCount;
    /**
     * Raised by recordError; syncFolder compares it before and after a folder to decide whether to
     * save that folder's snapshot.
     */
    public int failedCount;
    /**
     * Elapsed-realtime end of the current slice; Long.MAX_VALUE until doWork sets it, so deadline
     * checks made before that never trip.
     */
    public long deadline = Long.MAX_VALUE;
    /**
     * Elapsed-realtime of the last status write; saveStatus drops unforced writes within 750 ms of
     * it.
     */
    public long lastStatusTime;
    /**
     * Limits the account-session lookup in checkPaused to once every 500 ms.
     */
    public long lastAccountCheck;
    /**
     * Last status text written, used by saveStatus to skip unforced repeats.
     */
    public String lastStatus = "";

    // Remote nodes of the current snapshot, keyed by their id.
    public final LinkedHashMap<Long, JSONObject> nodesById = new LinkedHashMap<>();

    // Sorted child listings, keyed by the folder URI.
    public final LinkedHashMap<String, List<DocumentFile>> sortedListCache = new LinkedHashMap<>();

    public CloudSyncWorker(
            Context context,
            WorkerParameters workerParams
    ) {
        super(context, workerParams);
        // Private preferences file shared by every status, cursor, limit and event helper in this
        // class.
        prefs = context.getSharedPreferences("brilatro_sync", Context.MODE_PRIVATE);
        database = new SyncDatabase(context);
    }

    /**
     * Replaces each forward slash, backslash and control character with an underscore, then trims.
     * For example "a/b\tc " becomes "a_b_c", and a name that trims to nothing becomes "Klasör".
     * Because '/' is always replaced, a sanitized local name never adds a level to a remote path.
     */
    public static String sanitizeName(String name) {
        Pattern pattern = Pattern.compile("[/\\\\\\p{Cntrl}]");
        String replaced = pattern.matcher(name).replaceAll("_");
        String trimmed = StringsKt.trim((CharSequence) replaced).toString();
        return trimmed.length() == 0 ? "Klasör" : trimmed;
    }

    @Override
    public Result doWork() {
        // A trigger-only job does no sync itself. Unless the pause flag is set, it enqueues the
        // real work with KEEP, which leaves an already queued or running sync in place.
        boolean triggerOnly = getInputData().getBoolean("trigger_only", false);
        Context context = getApplicationContext();
        if (triggerOnly) {
            if (!prefs.getBoolean("sync_paused", false)) {
                SyncScheduler.schedule(context, ExistingWorkPolicy.KEEP);
            }
            database.close();
            return Result.success();
        }
        // A job carries the session fingerprint it was queued for. If no account is loaded or that
        // session is no longer current, the job ends as success without touching anything, so it
        // is not retried.
        String requestedScope = getInputData().getString("account_scope");
        SyncAccountSnapshot current = SyncHelper.loadAccountSnapshot(context);
        if (requestedScope == null || current == null || !requestedScope.equals(current.sessionFingerprint)) {
            database.close();
            return Result.success();
        }
        account = current;
        // The slice is clamped to 1..240 minutes. The default 7 gives a deadline 420,000 ms after
        // start, and a stored 500 is cut to 240, which is 14,400,000 ms.
        int sliceMinutes = RangesKt.coerceIn(
                prefs.getInt("sync_run_slice_minutes", 7),
                1,
                240
        );
        deadline = SystemClock.elapsedRealtime() + sliceMinutes * 60_000L;
        try {
            String uploadUri = getInputData().getString("upload_uri");
            // An upload_uri in the input selects a one-off folder upload; without it, every saved
            // root is synced. The finally block closes the database whatever either method returns
            // or throws.
            return uploadUri == null ? runFolderSync() : uploadFolder(Uri.parse(uploadUri));
        } finally {
            database.close();
        }
    }

    /**
     * Syncs every saved root in turn and maps the outcome to a WorkManager result. A finished pass
     * or a slice timeout returns success. A pause returns success, while a system stop returns
     * failure. An account change returns success quietly, and any other error returns failure with
     * an error notification.
     */
    public final Result runFolderSync() {
        Context context = getApplicationContext();
        SyncHelper helper = SyncHelper.INSTANCE;
        try {
            // Roots come from the stored list for this storage scope, reordered by prioritizeRoots
            // before the loop uses them.
            List<String> roots = prioritizeRoots(helper.loadRoots(context, account.storageScope));
            if (roots.isEmpty()) {
                return setStatusResult("Senkronize edilecek klasör seçilmedi");
            }
            // The counters restart here, so the totals in the final message cover this run only.
            uploadedCount = 0;
            failedCount = 0;
            // Incoming share notices are handled before the snapshot is fetched; syncShares
            // swallows failures of its own request, so a failing share call does not stop the
            // sync.
            syncShares();
            // One snapshot fetched per run serves every root. The methods below add uploaded and
            // created nodes to it, so later roots see them.
            LinkedHashMap<String, JSONObject> snapshot = fetchSnapshot();
            int rootCount = roots.size();
            String cursorKey = "next_root_index_" + account.storageScope;
            // The cursor is clamped into the current root count, so a cursor saved when more roots
            // existed still lands in range. With 3 roots and a stored 2, the loop visits indices
            // 2, 0, 1.
            int start = RangesKt.coerceIn(prefs.getInt(cursorKey, 0), 0, rootCount - 1);
            for (int ordinal = 0; ordinal < rootCount; ordinal++) {
                int idx = (start + ordinal) % rootCount;
                // Saved before work on the root starts, so a run killed mid-root resumes at that
                // same root; commit() writes synchronously.
                prefs.edit().putInt(cursorKey, idx).commit();
                checkCancelled();
                DocumentFile root = DocumentFile.fromTreeUri(
                        context,
                        Uri.parse(roots.get(idx))
                );
                // An unreadable root is dropped from the saved list and skipped. The local roots
                // list keeps it, so the loop still runs rootCount times and the indices stay
                // valid.
                if (!root.exists() || !root.canRead()) {
                    updateStatus(this, "Klasör " + (idx + 1) + "/" + rootCount + " okunamadı; sonraki klasöre geçiliyor", 4);
                    String storageScope = account.storageScope;
                    ArrayList<String> remaining = new ArrayList<>();
                    for (String savedRoot : helper.loadRoots(context, account.storageScope)) {
                        if (!Objects.equals(savedRoot, roots.get(idx))) {
                            remaining.add(savedRoot);
                        }
                    }
                    helper.saveRoots(context, storageScope, remaining);
                    prefs.edit().putInt(cursorKey, (idx + 1) % rootCount).commit();
                    continue;
                }
                String rootName = root.getName();
                String folderName = sanitizeName(rootName == null ? "Klasör" : rootName);
                // Each root maps to a remote folder of the same sanitized name under Mobil, so two
                // roots with the same folder name share one remote folder.
                String remoteRoot = "Mobil/" + folderName;
                updateStatus(
                        this,
                        "Klasör " + (idx + 1) + "/" + rootCount + " kontrol ediliyor: " + folderName,
                        4
                );
                try {
                    // The upload pass runs first, then the download pass fills in remote files
                    // that are missing locally under the same root.
                    syncFolder(root, remoteRoot, snapshot, idx + 1, rootCount, false);
                    downloadMissing(root, remoteRoot, snapshot);
                } catch (SyncInterruptException ex) {
                    prefs.edit().putInt(cursorKey, (idx + 1) % rootCount).commit();
                    throw ex;
                } catch (InterruptedException ex) {
                    throw ex;
                } catch (SyncException ex) {
                    throw ex;
                } catch (Exception folderError) {
                    recordError(folderName, folderError);
                }
                prefs.edit().putInt(
                        cursorKey,
                        (idx + 1) % rootCount
                ).commit();
            }
            // A full pass resets the cursor so the next run starts with the first prioritized
            // root.
            prefs.edit().putInt(cursorKey, 0).commit();
            String timestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag(""))
                    .format(new Date());
            String message = failedCount == 0
                    ? "Son senkronizasyon: " + timestamp + " (" + uploadedCount + " dosya yüklendi)"
                    : "Son senkronizasyon: " + timestamp + " · " + uploadedCount +
                    " yüklendi, " + failedCount + " dosya sonraki turda yeniden denenecek";
            // The completion notice is skipped only when nothing was uploaded and some files
            // failed.
            if (uploadedCount > 0 || failedCount == 0) {
                SyncHelper.showNotification(
                        context,
                        "sync",
                        "Senkronizasyon tamamlandı",
                        message,
                        1001
                );
            }
            return setStatusResult(message);
        } catch (SyncInterruptException ex) {
            // The time slice ran out: queue the next run for the same account.
            SyncAccountSnapshot current = SyncHelper.loadAccountSnapshot(context);
            String currentFingerprint = current == null ? null : current.sessionFingerprint;
            // The follow-up is queued only if the same session is still signed in. The unique name
            // uses the first 24 characters of the fingerprint, and APPEND_OR_REPLACE chains it
            // after that account's pending sync work.
            if (Objects.equals(currentFingerprint, account.sessionFingerprint)) {
                WorkManagerImpl.getInstance(context).enqueueUniqueWork(
                        "brilatro-cloud-sync-" + StringsKt.take(account.sessionFingerprint, 24),
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        SyncScheduler.buildRequest(context, account.sessionFingerprint)
                );
            }
            return setStatusResult("Senkronizasyon sırayla devam ediyor… " + uploadedCount + " dosya yüklendi");
        } catch (InterruptedException ex) {
            // This InterruptedException comes from checkPaused. With the pause flag set, the job
            // ends as success and waits for a new trigger; otherwise the worker was stopped and
            // failure is returned.
            boolean paused = prefs.getBoolean("sync_paused", false);
            prefs.edit().putString(
                    statusKey(),
                    "Senkronizasyon duraklatıldı; kaldığı yer korunuyor"
            ).apply();
            return paused ? Result.success() : Result.failure();
        } catch (SyncException ex) {
            // SyncException means the signed-in session changed mid-run; the job ends quietly and
            // nothing is rescheduled for the old account.
            return Result.success();
        } catch (Exception error) {
            // The root cursor is left as saved, so the next run resumes at the root that was being
            // worked on when the error came.
            prefs.edit().putString(
                    statusKey(),
                    "Senkronizasyon bağlantı hatası: " + (error.getMessage() == null ? "bilinmiyor" : error.getMessage()) + "; kaldığı yer korunuyor"
            ).apply();
            SyncHelper.showNotification(
                    context,
                    "errors",
                    "Senkronizasyon hatası",
                    error.getMessage() == null || StringsKt.isBlank(error.getMessage())
                            ? "Bağlantı hatası"
                            : error.getMessage(),
                    1002
            );
            return Result.failure();
        }
    }

    // Roots are ordered by the comparators; each gets a flag whether it changed since its last snapshot.
    public final List<String> prioritizeRoots(ArrayList<String> roots) {
        // Zero or one root needs no ordering and skips the folder and database lookups.
        if (roots.size() <= 1) {
            return roots;
        }
        ArrayList<Triple<String, Boolean, Long>> ranked = new ArrayList<>(roots.size());
        for (String root : roots) {
            Uri uri = Uri.parse(root);
            long modified = DocumentFile.fromTreeUri(getApplicationContext(), uri).lastModified();
            CachedSyncFolder folderSnapshot = database.queryFolderSnapshot(account.storageScope, uri.toString());
            // A root counts as changed when it has no folder snapshot yet or its snapshot was
            // written before the folder's last modification time.
            boolean changed = folderSnapshot == null || folderSnapshot.updatedAt < modified;
            ranked.add(new Triple<>(root, Boolean.valueOf(changed), Long.valueOf(modified)));
        }
        // Nested comparators applied to triples of uri, changed flag and modification time; the
        // sorted triples are then reduced back to their URIs.
        Comparator order = new TieBreakComparator(new TieBreakComparator(new SortComparator(1), 1), 0);
        List<Triple<String, Boolean, Long>> sorted = CollectionsKt.sortedWith(ranked, order);
        ArrayList<String> result = new ArrayList<>(sorted.size());
        for (Triple<String, Boolean, Long> entry : sorted) {
            result.add(entry.getFirst());
        }
        return result;
    }

    // Bit 2 of the flags throttles the status write.
    public static void updateStatus(CloudSyncWorker cloudSyncWorker, String status, int flags) {
        // Flags 4 force the write (4 & 2 is 0) and flags 6 throttle it (6 & 2 is 2); callers pass
        // 6 for per-file progress and 4 for messages that must show.
        cloudSyncWorker.saveStatus(status, (flags & 2) == 0);
    }

    public final void saveStatus(String status, boolean force) {
        long now = SystemClock.elapsedRealtime();
        // An unforced status is dropped when it repeats the last text or comes within 750 ms of
        // the last write. A forced status always writes and restarts the throttle window.
        if (!force && status.equals(lastStatus)) {
            return;
        }
        if (!force && now - lastStatusTime < 750) {
            return;
        }
        lastStatusTime = now;
        lastStatus = status;
        // apply() writes asynchronously; the key is separate per storage scope through statusKey.
        prefs.edit().putString(statusKey(), status).apply();
    }

    /**
     * Depends on account, so it is only valid after doWork has set it.
     */
    public final String statusKey() {
        return "status_" + account.storageScope;
    }

    /**
     * Used for the closing message of each path that ends normally, and it always reports success.
     */
    public final Result setStatusResult(String status) {
        prefs.edit().putString(statusKey(), status).apply();
        return Result.success();
    }

    /**
     * Syncs one local folder against a remote path, recursively. It cleans up replacement
     * leftovers, fingerprints the listing, syncs files unless the listing is unchanged and
     * recurses into subfolders. It saves the new fingerprint only when nothing in the subtree
     * failed. mustCheckRemote is passed down so every descendant of a folder that disappeared
     * remotely is checked.
     */
    public final void syncFolder(
            DocumentFile folder,
            String remotePath,
            LinkedHashMap<String, JSONObject> snapshot,
            int folderOrdinal,
            int folderTotal,
            boolean mustCheckRemote
    ) throws Exception {
        // Leftovers of interrupted replacements: temporary files are deleted, backups get
        // their original name back when it is free.
        for (DocumentFile child : folder.listFiles()) {
            String leftoverName = child.getName();
            if (leftoverName == null) {
                continue;
            }
            // Temporary download files from createTempFile that never got their final name are
            // deleted.
            if (leftoverName.startsWith(".brilatro-part-")) {
                child.delete();
            } else if (leftoverName.startsWith(".brilatro-old-")) {
                String originalName = "";
                // The text after the first dash following the prefix is the original name:
                // ".brilatro-old-123-my-file.txt" gives "my-file.txt", because only the dash right
                // after the number splits.
                String stripped = StringsKt.removePrefix(leftoverName, ".brilatro-old-");
                int dash = stripped.indexOf('-', 0);
                if (dash != -1) {
                    originalName = stripped.substring(dash + 1, stripped.length());
                }
                // The backup gets its name back only if no other file took that name meanwhile;
                // otherwise the newer file stays and the backup is removed.
                if (!StringsKt.isBlank(originalName) && folder.findFile(originalName) == null) {
                    child.renameTo(originalName);
                } else {
                    child.delete();
                }
            }
        }
        // A sync record for the folder URI means this folder was matched to a remote folder
        // before; saveUploadRecord below writes that record.
        CachedSyncFile cachedFolder = database.querySyncFile(account.storageScope, folder.getUri().toString());
        JSONObject remoteFolder = snapshot.get(remotePath);
        // Only a folder node at this path counts; a file at the same path is treated as no remote
        // folder.
        if (remoteFolder == null || !Objects.equals(remoteFolder.optString("type"), "folder")) {
            remoteFolder = null;
        }
        // A known folder that is gone remotely forces a check of every child.
        boolean checkRemote = mustCheckRemote || (cachedFolder != null && remoteFolder == null);
        List<DocumentFile> children = listSorted(folder);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The child count goes first as 8 bytes. Then, per child, come a kind byte, the UTF-8
        // name, a zero byte ending the name, size and modification time as 8 bytes each, and the
        // remote id and digest. Any local or remote change to a child therefore changes the
        // fingerprint.
        digest.update(ByteBuffer.allocate(8).putLong(children.size()).array());
        for (DocumentFile child : children) {
            String childName = child.getName();
            if (childName == null) {
                childName = "";
            }
            digest.update(new byte[]{child.isDirectory() ? (byte) 1 : (byte) 0});
            digest.update(childName.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(ByteBuffer.allocate(8).putLong(child.length()).array());
            digest.update(ByteBuffer.allocate(8).putLong(child.lastModified()).array());
            // The remote side of the child belongs to the listing too.
            JSONObject remoteChild = snapshot.get(remotePath + "/" + sanitizeName(childName));
            digest.update((remoteChild == null ? "" : remoteChild.optLong("id") + ":" + remoteChild.optString("sha256")).getBytes(StandardCharsets.UTF_8));
        }
        // The digest bytes are joined by the SyncLambda(4) formatter with empty separators and
        // affixes before being compared with the stored fingerprint.
        String fingerprint = ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", new SyncLambda(4));
        // The snapshot is read after this run's fingerprint is computed and is only replaced at
        // the end, when no child failed.
        CachedSyncFolder folderSnapshot = database.queryFolderSnapshot(account.storageScope, folder.getUri().toString());
        // Listing unchanged on both sides since the last run: the files are not checked again, the subfolders are.
        boolean listingUnchanged = remoteFolder != null && folderSnapshot != null && folderSnapshot.fingerprint.equals(fingerprint) && !checkRemote;
        if (remoteFolder != null) {
            // Records the remote folder's id against the local folder URI with size 0, which makes
            // cachedFolder non-null on later runs.
            saveUploadRecord(remoteFolder, folder.getUri(), remotePath, 0L, folder.lastModified(),
                    "0000000000000000000000000000000000000000000000000000000000000000");
        }
        // A folder with a failed child is walked again in the next run, where the child is retried.
        int failedBefore = failedCount;
        // Uses the same sorted list that fed the fingerprint, so visit order matches digest order.
        for (DocumentFile child : children) {
            checkCancelled();
            String childName = child.getName();
            if (childName == null) {
                continue;
            }
            String safeName = sanitizeName(childName);
            try {
                String childPath = remotePath + "/" + safeName;
                // Subfolders are walked even when listingUnchanged is true, since their own
                // contents are not part of this folder's fingerprint.
                if (child.isDirectory()) {
                    syncFolder(child, childPath, snapshot, folderOrdinal, folderTotal, checkRemote);
                } else if (child.isFile() && !listingUnchanged) {
                    syncFile(child, folder, remotePath, childPath, safeName, snapshot, folderOrdinal, folderTotal, checkRemote);
                    // Flags 6 make this progress line a throttled write.
                    updateStatus(this, "Klasör " + folderOrdinal + "/" + folderTotal + " · " + uploadedCount + " dosya yüklendi", 6);
                }
            } catch (SyncInterruptException ex) {
                throw ex;
            } catch (InterruptedException ex) {
                throw ex;
            } catch (SyncException ex) {
                throw ex;
            } catch (Exception error) {
                recordError(safeName, error);
            }
        }
        // A failure in this folder or in any subfolder raised failedCount. The old fingerprint
        // then stays, and the next run checks the files here again.
        if (failedCount != failedBefore) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("account_scope", account.storageScope);
        values.put("uri", folder.getUri().toString());
        values.put("fingerprint", fingerprint);
        values.put("updated_at", Long.valueOf(System.currentTimeMillis()));
        // CONFLICT_REPLACE overwrites the earlier row for the same folder; updated_at in
        // wall-clock ms is what prioritizeRoots compares with lastModified.
        database.getWritableDatabase().insertWithOnConflict("folder_snapshots", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Decides what to do with one local file by comparing its current hash, the remote node at the
     * expected path and the last synced state. It uploads when only the local side changed and
     * downloads when only the remote side changed. When both changed, it keeps a conflict copy and
     * then downloads. It follows local moves with a remote PATCH.
     */
    public final void syncFile(
            DocumentFile file,
            DocumentFile parentDir,
            String remoteFolderPath,
            String remotePath,
            String safeName,
            LinkedHashMap<String, JSONObject> snapshot,
            int folderOrdinal,
            int folderTotal,
            boolean mustCheckRemote
    ) throws Exception {
        String uri = file.getUri().toString();
        long size = file.length();
        long modified = file.lastModified();
        CachedSyncFile cached = database.querySyncFile(account.storageScope, uri);
        // Size and modification time equal to the record, together with a stored hash, let the
        // file skip rehashing; a modification time of 0 or less never qualifies.
        boolean metadataUnchanged = modified > 0L && cached != null && cached.size == size &&
                cached.modified == modified && !StringsKt.isBlank(cached.lastSyncedSha);
        updateStatus(this,
                "Klasör " + folderOrdinal + "/" + folderTotal + " · Kontrol ediliyor: " + safeName,
                6);
        String localSha;
        if (metadataUnchanged) {
            localSha = cached.lastSyncedSha;
        } else {
            try (InputStream input = getApplicationContext().getContentResolver().openInputStream(file.getUri())) {
                // An unreadable file is logged and skipped without counting as a failure.
                if (input == null) {
                    Logger.warn("Dosya okunamadı");
                    return;
                }
                localSha = sha256Hex(input);
            }
        }
        // Hashing a large file can overrun the slice, so the deadline is checked again before any
        // remote change is made.
        if (SystemClock.elapsedRealtime() >= deadline) {
            throw new SyncInterruptException();
        }
        JSONObject item = snapshot.get(remotePath);
        // The node the file was last synced with, looked up by its remote id in this run's id map.
        JSONObject localRemote = cached == null || cached.remoteId <= 0
                ? null : nodesById.get(cached.remoteId);
        // The file was moved or renamed remotely: follow it with a PATCH to the expected place.
        if (cached != null && !cached.remotePath.equals(remotePath) &&
                item == null && Objects.equals(
                localRemote == null ? null : localRemote.optString("path"),
                cached.remotePath
        )) {
            // Reached when the local path differs from the recorded one, nothing sits at the new
            // remote path, and the recorded node is still at the recorded path. The node is moved
            // to this file's parent and name, and the snapshot and id map are rekeyed so later
            // lookups find it.
            ensureRemotePath(remoteFolderPath, snapshot);
            JSONObject parent = snapshot.get(remoteFolderPath);
            // getLong throws if the parent node has no id; a missing parent sends JSON null as
            // parent_id.
            Long parentId = parent == null ? null : parent.getLong("id");
            JSONObject renameBody = new JSONObject().put("name", safeName)
                    .put("parent_id", parentId == null
                            ? JSONObject.NULL : parentId);
            item = sendApiRequest(
                    "PATCH",
                    "/api/v1/nodes/" + cached.remoteId,
                    renameBody.toString()
            ).getJSONObject("item");
            snapshot.remove(cached.remotePath);
            item.put("path", remotePath);
            snapshot.put(remotePath, item);
            nodesById.put(item.getLong("id"), item);
        }

        // Remote folder was removed and the local file is unknown: keep a remote copy, then delete locally.
        if (item == null && cached == null && mustCheckRemote) {
            keepLocalCopy(remoteFolderPath, safeName, file, size, localSha, snapshot);
            if (file.delete()) {
                return;
            }
            Logger.warn("Bulutta kaldırılan klasördeki dosya silinemedi");
            return;
        }
        // A file new on both sides is uploaded without an expected version and recorded with its
        // local hash.
        if (item == null && cached == null) {
            JSONObject uploaded = uploadAndRecord(
                    remoteFolderPath,
                    remotePath,
                    safeName,
                    file,
                    size,
                    null,
                    snapshot
            );
            saveUploadRecord(
                    uploaded,
                    file.getUri(),
                    remotePath,
                    size,
                    modified,
                    localSha
            );
            return;
        }
        // Remote file was deleted: keep a remote copy if the local file changed, then delete it locally.
        if (item == null) {
            // A copy is uploaded only when the local content differs from the last synced hash;
            // unchanged content is already on record as synced.
            if (!localSha.equals(cached.lastSyncedSha)) {
                keepLocalCopy(remoteFolderPath, safeName, file, size, localSha, snapshot);
            }
            if (file.delete()) {
                // The record is removed only after a successful delete, so a failed delete keeps
                // the state for the next run.
                database.deleteSyncFile(account.storageScope, uri);
                return;
            }
            Logger.warn("Bulutta kaldırılan yerel dosya silinemedi");
            return;
        }

        String remoteSha = item.optString("sha256");
        // Same content on both sides only refreshes the record with the current size and
        // modification time.
        if (Objects.equals(remoteSha, localSha)) {
            saveUploadRecord(item, file.getUri(), remotePath, size, modified, remoteSha);
            return;
        }
        // Both sides exist with different content and there is no record: the local content is
        // kept remotely as a copy, then replaced by the remote version.
        if (cached == null) {
            keepLocalCopy(remoteFolderPath, safeName, file, size, localSha, snapshot);
            replaceWithCopy(parentDir, file, safeName, remotePath, item);
            return;
        }

        // Changes are judged against lastSyncedSha, and a different remote id at the path also
        // counts as a remote change. Example: last synced A, local B and remote A with the same id
        // give an upload; local A and remote C give a download.
        boolean localChanged = !localSha.equals(cached.lastSyncedSha);
        boolean remoteChanged = !Objects.equals(remoteSha, cached.lastSyncedSha) ||
                item.optLong("id") != cached.remoteId;
        if (localChanged && !remoteChanged) {
            // A positive remote version is passed on as the expected version for completeUpload; 0
            // or a missing version sends null.
            long version = item.optLong("version");
            JSONObject uploaded = uploadAndRecord(
                    remoteFolderPath,
                    remotePath,
                    safeName,
                    file,
                    size,
                    version > 0 ? version : null,
                    snapshot
            );
            saveUploadRecord(
                    uploaded,
                    file.getUri(),
                    remotePath,
                    size,
                    modified,
                    localSha
            );
            return;
        }
        if (!localChanged && remoteChanged) {
            replaceWithCopy(parentDir, file, safeName, remotePath, item);
            return;
        }
        // Both sides changed: the local content is uploaded as a conflict copy, then the local
        // file is replaced by the remote one.
        if (localChanged && remoteChanged) {
            keepLocalCopy(remoteFolderPath, safeName, file, size, localSha, snapshot);
            replaceWithCopy(parentDir, file, safeName, remotePath, item);
            return;
        }
        saveUploadRecord(item, file.getUri(), remotePath, size, modified, remoteSha);
    }

    /**
     * Creates locally each remote file under remoteRoot that has no local counterpart, creating
     * missing local folders on the way. Entries are selected by the SyncJsonFunction filter and
     * sorted with SortComparator(0) before the walk.
     */
    public final void downloadMissing(
            DocumentFile root,
            String remoteRoot,
            LinkedHashMap<String, JSONObject> snapshot
    ) throws Exception {
        SyncJsonFunction filter = new SyncJsonFunction(remoteRoot, 0);
        ArrayList<Map.Entry<String, JSONObject>> entries = new ArrayList<>();
        for (Map.Entry<String, JSONObject> snapshotEntry : snapshot.entrySet()) {
            if ((Boolean) filter.invoke(snapshotEntry)) {
                entries.add(snapshotEntry);
            }
        }
        if (entries.size() > 1) {
            Collections.sort(entries, new SortComparator(0));
        }
        for (Map.Entry<String, JSONObject> snapshotEntry : entries) {
            String remotePath = snapshotEntry.getKey();
            JSONObject item = snapshotEntry.getValue();
            checkCancelled();
            try {
                ArrayList<String> parts = new ArrayList<>();
                // The path relative to the root is split on slashes with blank segments dropped,
                // so "Mobil/Pics/a/b.jpg" under root "Mobil/Pics" gives the parts "a" and "b.jpg".
                for (String segment : StringsKt.split(
                        StringsKt.removePrefix(remotePath, remoteRoot + "/"),
                        new char[]{'/'},
                        false,
                        0
                )) {
                    if (!StringsKt.isBlank(segment)) {
                        parts.add(segment);
                    }
                }
                if (parts.isEmpty()) {
                    continue;
                }
                int parentCount = parts.size() - 1;
                if (parentCount < 0) {
                    parentCount = 0;
                }
                DocumentFile current = root;
                // All parts but the last are folders. Each missing one is created, and a failed
                // creation abandons this entry.
                for (String part : CollectionsKt.take(parts, parentCount)) {
                    DocumentFile child = current.findFile(part);
                    if (child == null) {
                        current = current.createDirectory(part);
                        if (current == null) {
                            break;
                        }
                    } else {
                        current = child;
                    }
                }
                if (current == null) {
                    continue;
                }
                String fileName = CollectionsKt.last(parts);
                // An existing local name is never overwritten here; files present on both sides
                // are handled by syncFile.
                if (current.findFile(fileName) != null) {
                    continue;
                }
                // A forced status so each download name shows at once.
                saveStatus("İndiriliyor: " + fileName, true);
                // With no target to replace, createTempFile downloads into a temporary file and
                // renames it to the final name.
                DocumentFile target = createTempFile(current, null, fileName, item);
                saveUploadRecord(
                        item,
                        target.getUri(),
                        remotePath,
                        target.length(),
                        target.lastModified(),
                        item.optString("sha256")
                );
            } catch (SyncInterruptException ex) {
                throw ex;
            } catch (InterruptedException ex) {
                throw ex;
            } catch (SyncException ex) {
                throw ex;
            } catch (Exception error) {
                // Only the last path segment is used as the error label.
                String failedName = remotePath;
                int slash = failedName.lastIndexOf('/');
                if (slash != -1) {
                    failedName = failedName.substring(slash + 1, failedName.length());
                }
                recordError(failedName, error);
            }
        }
    }

    /**
     * Downloads the remote version over the local file through a temporary file. The sync record
     * then moves from the old URI to the document found after the rename, whose URI may differ.
     */
    public final void replaceWithCopy(
            DocumentFile parentDir,
            DocumentFile file,
            String safeName,
            String remotePath,
            JSONObject item
    ) throws Exception {
        String oldUri = file.getUri().toString();
        DocumentFile target = createTempFile(parentDir, file, safeName, item);
        database.deleteSyncFile(account.storageScope, oldUri);
        saveUploadRecord(
                item,
                target.getUri(),
                remotePath,
                target.length(),
                target.lastModified(),
                item.optString("sha256")
        );
    }

    // Uploads the local file under a new name so that a conflicting version is kept remotely.
    public final void keepLocalCopy(
            String remoteFolderPath,
            String safeName,
            DocumentFile file,
            long size,
            String localSha,
            LinkedHashMap<String, JSONObject> snapshot
    ) throws Exception {
        // A dot at index 0, as in ".env", is not taken as an extension start; "photo.jpg" splits
        // into "photo" and ".jpg".
        int dot = safeName.lastIndexOf('.');
        Integer extensionStart = dot;
        if (dot <= 0) {
            extensionStart = null;
        }
        String baseName = extensionStart == null ? safeName : safeName.substring(0, extensionStart.intValue());
        String extension = extensionStart == null ? "" : safeName.substring(extensionStart.intValue());
        String copyName = sanitizeName(baseName + ""
                + new SimpleDateFormat("", Locale.ROOT).format(new Date()) + "-" + StringsKt.take(localSha, 6) + ")"
                + extension);
        // The copy goes next to the original when that remote folder is in the snapshot, else into
        // Mobil/Çakışmalar; uploadAndRecord creates the target folder when needed.
        String targetFolder = snapshot.get(remoteFolderPath) == null ? "Mobil/Çakışmalar" : remoteFolderPath;
        String targetPath = targetFolder + "/" + copyName;
        updateStatus(this, "Çakışan yerel kopya korunuyor: " + copyName, 4);
        // The upload is not recorded against the local file's URI, so the file's own sync record
        // is left to the caller.
        uploadAndRecord(targetFolder, targetPath, copyName, file, size, null, snapshot);
    }

    /**
     * Downloads item into a fresh temporary file in parentDir and moves it into place under
     * safeName, backing up any existing target first. A failure at any step leaves either the old
     * file or a prefixed leftover that syncFolder later cleans up.
     */
    public final DocumentFile createTempFile(
            DocumentFile parentDir,
            DocumentFile target,
            String safeName,
            JSONObject item
    ) throws Exception {
        String mime = item.optString("mime_type", "application/octet-stream");
        // The ".brilatro-part-" prefix is what syncFolder deletes on its next visit to this
        // folder.
        String tempName = ".brilatro-part-" + System.currentTimeMillis() + ".part";
        DocumentFile temp = parentDir.createFile(mime, tempName);
        if (temp == null) {
            Logger.warn("Geçici dosya oluşturulamadı");
            throw new IllegalStateException("Geçici dosya oluşturulamadı");
        }
        String oldName = null;
        try {
            downloadFile(item, temp.getUri());
            if (target != null) {
                // The backup name keeps safeName after a timestamp and a dash, which syncFolder
                // parses to restore it.
                oldName = ".brilatro-old-" + System.currentTimeMillis() + "-" + safeName;
                if (!target.renameTo(oldName)) {
                    throw new IllegalStateException("Mevcut dosya güvenli biçimde yedeklenemedi");
                }
            }
            if (!temp.renameTo(safeName)) {
                // If the new file cannot take the name, the backup is renamed back before the
                // failure is thrown.
                if (target != null && oldName != null) {
                    target.renameTo(safeName);
                }
                throw new IllegalStateException("Doğrulanan geçici dosya yerine taşınamadı");
            }
            if (oldName != null) {
                DocumentFile old = parentDir.findFile(oldName);
                if (old != null) {
                    old.delete();
                }
            }
            // The file is looked up again by name, since the renamed document may have a different
            // URI; temp is the fallback.
            DocumentFile replaced = parentDir.findFile(safeName);
            return replaced == null ? temp : replaced;
        } catch (Exception error) {
            // On any failure, the temporary file is deleted and the target gets its name back if
            // it had been renamed; then the error is rethrown.
            temp.delete();
            if (target != null && oldName != null && !Objects.equals(target.getName(), safeName)) {
                target.renameTo(safeName);
            }
            throw error;
        }
    }

    public final void saveUploadRecord(
            JSONObject item,
            Uri uri,
            String path,
            long size,
            long modified,
            String sha
    ) {
        // Nodes without a positive id are not recorded, so a reply lacking an id leaves no record
        // behind.
        long id = item.optLong("id", 0);
        if (id <= 0) {
            return;
        }
        database.insertSyncFile(
                account.storageScope,
                uri.toString(),
                id,
                path,
                size,
                modified,
                sha,
                item.optLong("version")
        );
    }

    /**
     * The cancellation point between files and folders: the pause, stop and account checks run
     * first, then the slice deadline.
     */
    public final void checkCancelled() throws InterruptedException {
        checkPaused();
        if (SystemClock.elapsedRealtime() >= deadline) {
            throw new SyncInterruptException();
        }
    }

    public final void checkPaused() throws InterruptedException {
        if (isStopped()) {
            throw new InterruptedException("Senkronizasyon duraklatıldı");
        }
        // The pause flag only applies to folder sync; a folder upload job, which has upload_uri,
        // keeps running while paused.
        if (getInputData().getString("upload_uri") == null &&
                prefs.getBoolean("sync_paused", false)) {
            throw new InterruptedException("Senkronizasyon duraklatıldı");
        }
        long now = SystemClock.elapsedRealtime();
        // The account lookup runs at most every 500 ms. A changed or cleared session raises
        // SyncException, which both modes turn into a quiet success.
        if (now - lastAccountCheck < 500) {
            return;
        }
        lastAccountCheck = now;
        Context context = getApplicationContext();
        SyncAccountSnapshot current = SyncHelper.loadAccountSnapshot(context);
        String currentFingerprint = current == null ? null : current.sessionFingerprint;
        if (!Objects.equals(currentFingerprint, account.sessionFingerprint)) {
            throw new SyncException();
        }
    }

    /**
     * Walks the path one segment at a time. For "Mobil/Pics/2020" it checks "Mobil", then
     * "Mobil/Pics", then the full path, and creates each missing one under the id of the one
     * before. Created folders go into the snapshot and id map, so later calls reuse them.
     */
    public final void ensureRemotePath(
            String path,
            LinkedHashMap<String, JSONObject> snapshot
    ) throws Exception {
        List<String> parts = StringsKt.split(path, new char[]{'/'}, false, 0);
        String current = "";
        Long parentId = null;
        for (String part : parts) {
            checkPaused();
            current = current.length() == 0 ? part : current + "/" + part;
            JSONObject existing = snapshot.get(current);
            if (existing != null) {
                parentId = existing.getLong("id");
                continue;
            }
            JSONObject created = sendApiRequest("POST", "/api/v1/folders", new JSONObject()
                    .put("name", part).put("parent_id", parentId == null ? JSONObject.NULL : parentId).toString())
                    .getJSONObject("item");
            created.put("path", current);
            snapshot.put(current, created);
            nodesById.put(created.getLong("id"), created);
            parentId = created.getLong("id");
        }
    }

    /**
     * Uploads one file in resumable chunks and returns the node item from the completion reply. It
     * asks the server to check, hashes the content, and resumes a stored session when the server
     * still agrees on name, size and hash. Otherwise it starts a new session. It then sends chunks
     * of up to 10 MiB and completes.
     */
    public final JSONObject uploadFile(
            Long parentId,
            String safeName,
            Uri uri,
            long size,
            Long expectedVersion
    ) throws Exception {
        // A negative size skips the upload and returns null.
        if (size < 0) {
            Logger.warn("Dosya boyutu belirlenemedi: " + safeName);
            return null;
        }
        String accountScope = account.storageScope;
        String safe = sanitizeName(safeName);
        String lower = safe.toLowerCase(Locale.ROOT);
        // The MIME type is picked from the lower-cased extension only; anything not listed is sent
        // as application/octet-stream.
        String mime = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? "image/jpeg"
                : lower.endsWith(".png")
                ? "image/png"
                : lower.endsWith(".webp")
                ? "image/webp"
                : lower.endsWith(".gif")
                        ? "image/gif"
                        : lower.endsWith(".mp4") ? "video/mp4"
                        : lower.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        reportEvent("upload", safeName, "Yükleme başlıyor", 0, 0, false);
        // The reply of the check request is not used; a non-2xx reply throws from sendApiRequest
        // and stops the upload before the file is read.
        sendApiRequest(
                "POST",
                "/api/v1/uploads/check",
                new JSONObject().put("name", safe).put("size", size)
                        .put("parent_id", parentId == null ? JSONObject.NULL : parentId).toString()
        );
        Context context = getApplicationContext();
        String sha;
        // The file is read once here for its hash and again below for the chunk data.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                Logger.warn("Dosya açılamadı: " + safeName);
                return null;
            }
            sha = sha256Hex(input);
        }
        long uploadId;
        long offset = 0;
        // The key goes into the uri column of upload_resume. It ties a session to this file URI,
        // content hash, expected version, parent and name, so a change to any of them starts a new
        // session.
        String resumeKey = new JSONObject()
                .put("uri", uri.toString())
                .put("sha", sha)
                .put("version", expectedVersion == null ? 0L : expectedVersion)
                .put("parent", parentId == null ? JSONObject.NULL : parentId)
                .put("name", safe).toString();
        long[] resume;
        try (Cursor cursor = database.getReadableDatabase().query(
                "upload_resume",
                new String[]{"upload_id", "offset", "size"},
                "account_scope = ? AND uri = ?",
                new String[]{accountScope, resumeKey},
                null,
                null,
                null,
                "1"
        )) {
            resume = cursor.moveToFirst()
                    ? new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)}
                    : null;
        }
        // A stored session is tried only when it was for the same size and has a positive id.
        if (resume != null && resume.length != 0 && resume[2] == size && resume[0] > 0) {
            JSONObject existingUpload;
            try {
                // A failed lookup is treated as no usable session.
                existingUpload = sendApiRequest("GET", "/api/v1/uploads/" + resume[0], null);
            } catch (Throwable t) {
                existingUpload = null;
            }
            // The session may come wrapped in an upload object or at the top level of the reply.
            if (existingUpload != null && existingUpload.optJSONObject("upload") != null) {
                existingUpload = existingUpload.optJSONObject("upload");
            }
            if (existingUpload != null && Objects.equals(existingUpload.optString("name"), safe) &&
                    existingUpload.optLong("size") == size &&
                    Objects.equals(existingUpload.optString("sha256"), sha)) {
                // The server's offset wins over the stored one; the stored one is used only when
                // the reply has none.
                offset = existingUpload.optLong("offset", resume[1]);
                // A session the server already counts as complete, or one whose offset reached the
                // size, is finished at once and its resume row removed.
                if (existingUpload.optBoolean("complete", false) || offset >= size) {
                    JSONObject item = completeUpload(resume[0], expectedVersion).getJSONObject("item");
                    database.getWritableDatabase().delete(
                            "upload_resume",
                            "account_scope = ? AND uri = ?",
                            new String[]{accountScope, resumeKey}
                    );
                    reportEvent("upload", safeName, "Yüklendi", size, size, true);
                    return item;
                }
                uploadId = resume[0];
                reportEvent("upload", safeName, "Devam ediyor", offset, size, false);
            } else {
                // A session that no longer matches is discarded on a best-effort basis and
                // replaced by a new one.
                try {
                    sendApiRequest("DELETE", "/api/v1/uploads/" + resume[0], null);
                } catch (Throwable t) {
                    // Failure to discard the stale upload session is ignored.
                }
                uploadId = initUpload(parentId, safe, size, mime, sha);
            }
        } else {
            uploadId = initUpload(parentId, safe, size, mime, sha);
        }
        // Saved before any data is sent, so a run stopped mid-file resumes with this session.
        database.insertUploadResume(accountScope, resumeKey, uploadId, offset, size);
        saveStatus("" + safeName, true);

        // Files over 10 MiB that start from offset zero get an extra event line before the first
        // chunk.
        if (offset == 0 && size > 10485760L) {
            reportEvent("upload", safeName, "Chunk atılıyor", 0, size, false);
        }
        reportEvent("upload", safeName, "", offset, size, false);
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                Logger.warn("Dosya açılamdı: " + safeName);
                return null;
            }
            // Skip the part the server already has.
            long skipped = offset;
            while (skipped > 0) {
                checkPaused();
                // skip may return 0 before the end; a single read then tells a real end of stream,
                // which throws, from a slow skip.
                long count = input.skip(skipped);
                if (count > 0) {
                    skipped -= count;
                    continue;
                }
                if (input.read() < 0) {
                    throw new IllegalStateException("Yüklemeye devam edilecek konum okunamadı: " + safeName);
                }
                skipped -= 1;
            }
            while (offset < size) {
                checkPaused();
                // Chunks are at most 10 MiB. A 25 MiB file goes out as 10, 10 and 5 MiB at offsets
                // 0, 10485760 and 20971520.
                int requested = (int) Math.min(10485760L, size - offset);
                byte[] buffer = new byte[requested];
                int loaded = 0;
                // The buffer is filled with repeated reads, as one read may return fewer bytes. An
                // early end stops the fill, and the shorter chunk is sent.
                while (loaded < requested) {
                    int count = input.read(buffer, loaded, requested - loaded);
                    if (count < 0) {
                        break;
                    }
                    loaded += count;
                }
                // No bytes while the offset is still below the size means the file ended early.
                if (loaded <= 0) {
                    throw new IllegalStateException("Dosya sonu beklenmedik: " + safeName);
                }
                JSONObject metadata = uploadChunk(uploadId, offset, buffer, loaded, safeName, size);
                if (metadata.optJSONObject("upload") != null) {
                    metadata = metadata.optJSONObject("upload");
                }
                // The offset reported by the server replaces the local count; without one, it
                // advances by the bytes sent.
                offset = metadata.optLong("offset", offset + loaded);
                boolean completed = metadata.optBoolean("complete", false);
                // Progress is stored after each accepted chunk, so a later run resumes after the
                // last chunk the server took.
                database.insertUploadResume(accountScope, resumeKey, uploadId, offset, size);
                reportEvent("upload", safeName, "", offset, size, false);
                if (completed) {
                    break;
                }
            }
        }
        // Completion follows the loop whether it ended by reaching the size or by the server
        // reporting complete; the resume row is then deleted.
        JSONObject item = completeUpload(uploadId, expectedVersion).getJSONObject("item");
        database.getWritableDatabase().delete(
                "upload_resume",
                "account_scope = ? AND uri = ?",
                new String[]{accountScope, resumeKey}
        );
        reportEvent("upload", safeName, "Yüklendi", size, size, true);
        return item;
    }

    /**
     * Makes sure the remote folder exists, uploads the file under it and counts one upload. The
     * returned node, tagged with remotePath, is added to the snapshot and id map.
     */
    public final JSONObject uploadAndRecord(
            String remoteFolderPath,
            String remotePath,
            String safeName,
            DocumentFile file,
            long size,
            Long expectedVersion,
            LinkedHashMap<String, JSONObject> snapshot
    ) throws Exception {
        ensureRemotePath(remoteFolderPath, snapshot);
        JSONObject parent = snapshot.get(remoteFolderPath);
        Long parentId = parent == null ? null : parent.getLong("id");
        saveStatus("" + safeName, true);
        JSONObject item = uploadFile(
                parentId,
                safeName,
                file.getUri(),
                size,
                expectedVersion
        );
        // The path is set here because the snapshot is keyed by path, and later lookups read this
        // field.
        item.put("path", remotePath);
        snapshot.put(remotePath, item);
        nodesById.put(item.getLong("id"), item);
        uploadedCount++;
        return item;
    }

    /**
     * Builds the path-keyed snapshot of all nodes from one request and refills nodesById from the
     * same items. An item without a path or id throws JSONException, which fails the run.
     */
    public final LinkedHashMap<String, JSONObject> fetchSnapshot() throws Exception {
        JSONObject response = sendApiRequest("GET", "/api/v1/sync/snapshot", null);
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        nodesById.clear();
        JSONArray items = response.getJSONArray("items");
        for (int index = 0; index < items.length(); index += 1) {
            JSONObject item = items.getJSONObject(index);
            result.put(item.getString("path"), item);
            nodesById.put(item.getLong("id"), item);
        }
        return result;
    }

    /**
     * Starts an upload session with name, size, MIME type and hash; parent_id is JSON null at the
     * top level. Returns the server's upload_id and throws if it is missing.
     */
    public final long initUpload(
            Long parentId,
            String name,
            long size,
            String mimeType,
            String sha256
    ) throws Exception {
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("size", size);
        body.put("mime_type", mimeType);
        body.put("sha256", sha256);

        if (parentId != null) {
            body.put("parent_id", parentId.longValue());
        } else {
            body.put("parent_id", JSONObject.NULL);
        }
        JSONObject response =
                sendApiRequest("POST", "/api/v1/uploads/init", body.toString());
        return response.getLong("upload_id");
    }

    /**
     * Posts one chunk as multipart form data with an offset field and the chunk bytes, throttled
     * to the upload speed limit and retrying network failures. Returns the parsed JSON reply.
     */
    public final JSONObject uploadChunk(
            long uploadId,
            long offset,
            byte[] chunkBytes,
            int chunkLength,
            String eventName,
            long total
    ) throws Exception {
        // Boundary and body parts are built once, so retries resend an identical body; the exact
        // length is known before sending.
        String boundary = "" + System.currentTimeMillis();
        byte[] prefix = ("--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"offset\"\r\n\r\n" + offset + "\r\n" +
                "--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"chunk\"; filename=\"chunk\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        int bodyLength = prefix.length + chunkLength + suffix.length;
        int attempt = 0;
        while (true) {
            // Read again on each attempt. The setting is clamped to 0..1024 and multiplied by
            // 1,048,576, so 2 gives 2,097,152 bytes per second and 0 turns throttling off.
            long limitBps = RangesKt.coerceIn(prefs.getInt("upload_speed_limit_mbps", 0), 0, 1024) * 1048576L;
            long chunkStartedAt = SystemClock.elapsedRealtime();
            URL url = new URL(account.server + "/api/v1/uploads/" + uploadId + "/chunk");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + account.token);
                connection.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data; boundary=" + boundary
                );
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(600000);
                // Fixed-length streaming sends the body as it is written instead of buffering it
                // whole.
                connection.setFixedLengthStreamingMode(bodyLength);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(prefix);
                    long lastDisplayReport = 0;
                    long bytesSinceCheckpoint = 0;
                    int sent = 0;
                    while (sent < chunkLength) {
                        checkPaused();
                        // Writes 64 KiB slices and checks pause between them, so a stop takes
                        // effect within one slice.
                        int length = Math.min(65536, chunkLength - sent);
                        output.write(chunkBytes, sent, length);
                        output.flush();
                        if (limitBps > 0 && length > 0) {
                            bytesSinceCheckpoint += length;
                            // Sleeps until the time the bytes sent so far should take at the
                            // limit. At 2,097,152 B/s, 1,048,576 bytes should take 500 ms, so
                            // after 200 ms the loop sleeps 300 ms.
                            long targetElapsed = bytesSinceCheckpoint * 1000L / limitBps;
                            long delay = targetElapsed - (SystemClock.elapsedRealtime() - chunkStartedAt);
                            if (delay > 0) {
                                SystemClock.sleep(delay);
                            }
                        }
                        sent += length;
                        long now = SystemClock.elapsedRealtime();
                        // Progress events are sent at most every 750 ms, capped at the file total.
                        if (now - lastDisplayReport >= 750) {
                            reportEvent(
                                    "upload",
                                    eventName,
                                    "",
                                    Math.min(total, offset + sent),
                                    total,
                                    false
                            );
                            lastDisplayReport = now;
                        }
                    }
                    output.write(suffix);
                }
                int status = connection.getResponseCode();
                // Error replies are read from the error stream so the server's message can be
                // reported.
                InputStream responseStream = status >= 200 && status < 300
                        ? connection.getInputStream() : connection.getErrorStream();
                String body = null;
                if (responseStream != null) {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(responseStream, StandardCharsets.UTF_8), 8192)) {
                        body = TextStreamsKt.readText(reader);
                    }
                }
                // Non-2xx replies throw IllegalStateException, which is not an IOException, so
                // they are not retried here.
                if (status < 200 || status >= 300) {
                    String message = null;
                    try {
                        JSONObject json = new JSONObject(body == null ? "" : body);
                        message = json.optString("message");
                    } catch (Throwable t) {
                        message = null;
                    }
                    if (message != null && StringsKt.isBlank(message)) {
                        message = null;
                    }
                    throw new IllegalStateException(
                            message != null ? message
                                    : "Parça yüklenemedi (HTTP " + status + ")"
                    );
                }
                return new JSONObject(body == null ? "" : body);
            } catch (IOException error) {
                // Network failures are retried up to three times with growing pauses.
                attempt++;
                // Failures 1 to 3 sleep 2, 4 and 8 seconds before the next try; the fourth
                // failure, or a stopped worker, rethrows.
                if (attempt >= 4 || isStopped()) {
                    throw error;
                }
                checkPaused();
                SystemClock.sleep((1L << attempt) * 1000);
            } finally {
                // Each attempt opens and closes its own connection.
                connection.disconnect();
            }
        }
    }

    /**
     * Finishes the session; an absent expected version is sent as 0.
     */
    public final JSONObject completeUpload(long uploadId, Long expectedVersion) throws Exception {
        JSONObject body = new JSONObject().put(
                "expected_version",
                expectedVersion == null ? 0L : expectedVersion
        );
        return sendApiRequest("POST",
                "/api/v1/uploads/" + uploadId + "/complete",
                body.toString()
        );
    }

    // Hashes the stream in 1 MB blocks so that large files are never held in memory.
    public final String sha256Hex(InputStream stream) throws IOException, NoSuchAlgorithmException, InterruptedException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1048576];
        while (true) {
            // Checking pause per block lets a stop interrupt the hashing of a large file.
            checkPaused();
            int length = stream.read(buffer);
            if (length < 0) {
                break;
            }
            digest.update(
                    buffer,
                    0,
                    length
            );
        }
        // The digest bytes are joined by the SyncLambda(7) formatter with empty separators and
        // affixes.
        return ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", new SyncLambda(7));
    }

    /**
     * Lists the direct children of a remote folder keyed by name; if two children share a name,
     * the later one in the reply wins.
     */
    public final LinkedHashMap<String, JSONObject> listChildren(long parentId) throws Exception {
        JSONObject response = sendApiRequest(
                "GET",
                "/api/v1/nodes?parent_id=" + parentId,
                null
        );
        JSONArray items = response.getJSONArray("items");
        IntRange indices = RangesKt.until(0, items.length());
        // The map is sized for the item count and never below 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indices, 10));
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (int index : indices) {
            JSONObject item = items.getJSONObject(index);
            result.put(item.optString("name"), item);
        }
        return result;
    }

    /**
     * Uploads one chosen local tree into a remote folder of the same sanitized name, under
     * upload_parent_id or at the top level when none is given. Outcomes map to results as in
     * runFolderSync, and progress is kept in a folder_upload event keyed by the job id.
     */
    public final Result uploadFolder(Uri uri) {
        Context context = getApplicationContext();
        // The job id falls back to the tree URI, so events and unique work of a job without an id
        // are keyed by that URI.
        String uploadJobId = getInputData().getString("upload_job_id") == null
                ? uri.toString() : getInputData().getString("upload_job_id");
        String folderName = "Klasör";
        try {
            DocumentFile root = DocumentFile.fromTreeUri(context, uri);
            folderName = sanitizeName(
                    root.getName() == null ? "Klasör" : root.getName()
            );
            // Flags 56 set bits 8, 16 and 32: the event stays incomplete, is not failed and keeps
            // its item list.
            recordSyncEvent(this, uploadJobId, folderName, "Yükleme başladı", null, 56);
            long parentValue = getInputData().getLong("upload_parent_id", -1L);
            // Zero or a negative id, including the -1 default, means the top level.
            Long parentId = parentValue <= 0L ? null : Long.valueOf(parentValue);
            long rootId = ensureFolder(folderName, parentId);
            uploadedCount = 0;
            failedCount = 0;
            // The cursor scope combines storage scope, tree URI and parent id, so the same tree
            // uploaded under two parents keeps separate cursors.
            boolean dirty = uploadTree(root, rootId, account.storageScope + ":upload:" + uri + ":" + parentId, uploadJobId, folderName);
            // A run that is itself a verify pass skips this branch, so at most one extra pass
            // follows a resumed run.
            if (dirty && !getInputData().getBoolean("upload_verify_pass", false)) {
                // A resumed run gets one more pass to verify the whole folder.
                scheduleUploadResume(true, uri);
                return setStatusResult("Klasör yüklemesi son kez doğrulanıyor…");
            }
            String message = failedCount == 0
                    ? "Klasör yüklemesi tamamlandı: " + uploadedCount + " dosya"
                    : "Klasör yüklemesi tamamlandı: " + uploadedCount + " yüklendi, " + failedCount + " dosya atlandı";
            SyncHelper.showNotification(
                    context,
                    failedCount == 0 ? "uploads" : "errors",
                    "Klasör yüklemesi",
                    message,
                    1003
            );
            // Flags 48 set bits 16 and 32: the event is marked complete and not failed, without
            // replacing its item list.
            recordSyncEvent(this, uploadJobId, folderName, message, null, 48);
            return setStatusResult(message);
        } catch (SyncInterruptException ex) {
            // A timeout keeps the current pass kind, so an interrupted verify pass resumes as a
            // verify pass.
            scheduleUploadResume(getInputData().getBoolean("upload_verify_pass", false), uri);
            return setStatusResult("Klasör yüklemesi sırayla devam ediyor… " + uploadedCount + " dosya yüklendi");
        } catch (InterruptedException ex) {
            boolean paused = prefs.getBoolean("sync_paused", false);
            prefs.edit().putString(
                    statusKey(),
                    "Klasör yüklemesi duraklatıldı; sıradaki çalışmada devam edecek"
            ).apply();
            return paused ? Result.success() : Result.failure();
        } catch (SyncException ex) {
            return Result.success();
        } catch (Exception error) {
            // Flags 40 set bits 8 and 32: the event stays incomplete and is marked failed, keeping
            // its item list.
            recordSyncEvent(this, uploadJobId, folderName, "Yükleme hatası: " + (error.getMessage() == null ? "bilinmiyor" : error.getMessage()), null, 40);
            prefs.edit().putString(
                    statusKey(),
                    "Klasör yükleme hatası: " + (error.getMessage() == null ? "bilinmiyor" : error.getMessage())
            ).apply();
            return Result.failure();
        }
    }

    /**
     * Queues the next slice of this folder upload with the same inputs, but only while the same
     * session is signed in. The unique name from SyncScheduler.uniqueName and APPEND_OR_REPLACE
     * chain it after this job's pending work.
     */
    public final void scheduleUploadResume(boolean verifyPass, Uri uri) {
        Context context = getApplicationContext();
        SyncAccountSnapshot current = SyncHelper.loadAccountSnapshot(context);
        if (!Objects.equals(current == null ? null : current.sessionFingerprint, this.account.sessionFingerprint)) {
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("account_scope", this.account.sessionFingerprint);
        values.put("upload_uri", uri.toString());
        // A null job id is passed through, and the next run again falls back to the URI.
        values.put("upload_job_id", getInputData().getString("upload_job_id"));
        values.put("upload_verify_pass", verifyPass);
        long parentValue = getInputData().getLong("upload_parent_id", -1L);
        if (parentValue > 0L) {
            values.put("upload_parent_id", parentValue);
        }
        Data data = new Data(values);
        SyncScheduler.prepareInput(data);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CloudSyncWorker.class)
                .setConstraints(SyncScheduler.workConstraints())
                .setInputData(data)
                .addTag("brilatro-folder-upload-" + StringsKt.take(this.account.sessionFingerprint, 24))
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30,
                        TimeUnit.SECONDS
                )
                .build();
        String uploadJobId = getInputData().getString("upload_job_id");
        WorkManagerImpl.getInstance(context).enqueueUniqueWork(
                SyncScheduler.uniqueName(this.account.sessionFingerprint, uploadJobId == null ? uri.toString() : uploadJobId),
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
        );
    }

    // Returns whether the run continued from a saved cursor.
    public final boolean uploadTree(DocumentFile root, long rootId, String accountScope, String uploadJobId, String folderName) throws Exception {
        ArrayList<UploadEntry> entries = new ArrayList<>();
        // The whole tree is listed up front in pre-order, each folder before its contents, so a
        // folder's remote id is resolved before the files inside it are uploaded.
        collectFiles(root, "", entries);
        // Flags 24 set bits 8 and 16: the event is incomplete and not failed, and carries the full
        // item list. Paths already in the event keep their statuses.
        recordSyncEvent(this, uploadJobId, folderName, entries.size() + "", entries, 24);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] scopeHash = digest.digest(accountScope.getBytes(StandardCharsets.UTF_8));
        // The key holds the SHA-256 of the scope string joined by SyncLambda(5), so its length
        // does not depend on the URI.
        String uploadCursorKey = "upload_cursor_" + ArraysKt.joinToString(scopeHash, "", "", "", -1, "...", new SyncLambda(5));

        String resumeKey = prefs.getString(uploadCursorKey, null);
        int resumeIndex = -1;
        if (resumeKey != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).relativePath.equals(resumeKey)) {
                    resumeIndex = i;
                    break;
                }
            }
        }
        // A saved path that is no longer in the listing cannot be resumed from, so the cursor is
        // dropped and the walk starts at index 0.
        if (resumeKey != null && resumeIndex < 0) {
            prefs.edit().remove(uploadCursorKey).commit();
        }
        // The saved path was already handled, so the walk starts after it: a cursor at index 4
        // restarts at 5.
        int start = resumeIndex >= 0 ? resumeIndex + 1 : 0;

        // Folder ids by relative path, seeded with the empty path for the upload root.
        LinkedHashMap<String, Long> folderIds = new LinkedHashMap<>(MapsKt.mapCapacity(1));
        MapsKt.putAll(folderIds, new Pair[]{new Pair<>("", rootId)});
        // Remote child listings by folder id, fetched once per folder and updated as files and
        // folders are created.
        LinkedHashMap<Long, Map<String, JSONObject>> folderChildren = new LinkedHashMap<>();

        for (int index = start; index < entries.size(); index += 1) {
            checkCancelled();
            UploadEntry entry = entries.get(index);
            try {
                if (entry.document.isDirectory()) {
                    resolveFolderPath(entry.relativePath, rootId, folderIds, folderChildren);
                } else {
                    updateEventItem(uploadJobId, entry, "running", "");
                    uploadFileEntry(entry, rootId, accountScope, folderIds, folderChildren);
                }
                updateEventItem(uploadJobId, entry, "completed", "");
            } catch (SyncInterruptException exception) {
                throw exception;
            } catch (InterruptedException exception) {
                throw exception;
            } catch (SyncException exception) {
                throw exception;
            } catch (IOException exception) {
                throw exception;
            } catch (Exception exception) {
                updateEventItem(uploadJobId, entry, "failed", exception.getMessage() == null ? "" : exception.getMessage());

                recordError(entry.relativePath, exception);
            }
            // The cursor advances after every entry, failed ones included, so a resumed run does
            // not retry them; the verify pass that follows a resume walks them again.
            prefs.edit().putString(uploadCursorKey, entry.relativePath).commit();
        }
        // A full walk clears the cursor; the return value says whether this run began from one.
        prefs.edit().remove(uploadCursorKey).commit();
        return resumeIndex >= 0;
    }

    /**
     * Sets the status and error of one path in this job's item list and recomputes the completed
     * count into offset. Only the first event with the job id is touched, an event without items
     * is left unchanged, and parse errors are ignored.
     */
    public final void updateEventItem(String uploadJobId, UploadEntry entry, String status, String error) {
        try {
            JSONArray events = new JSONArray(prefs.getString("sync_events", "[]"));
            for (int eventIndex = 0; eventIndex < events.length(); eventIndex++) {
                JSONObject event = events.optJSONObject(eventIndex);
                if (event == null || !Objects.equals(event.optString("job_id"), uploadJobId)) continue;
                JSONArray items = event.optJSONArray("items");
                if (items == null) return;
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item != null && Objects.equals(item.optString("path"), entry.relativePath)) {
                        item.put("status", status).put("error", error);
                        break;
                    }
                }
                int completed = 0;
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (Objects.equals(item == null ? null : item.optString("status"), "completed")) {
                        completed++;
                    }
                }
                event.put("offset", completed);
                // commit() writes synchronously, so the status is stored before the next entry
                // starts.
                prefs.edit().putString("sync_events", events.toString()).commit();
                return;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Uploads one file of a folder upload when the remote file of the same name under its parent
     * has a different hash. The result is then recorded in the sync table under the upload scope.
     */
    public final void uploadFileEntry(
            UploadEntry entry,
            long rootId,
            String accountScope,
            LinkedHashMap<String, Long> folderIds,
            LinkedHashMap<Long, Map<String, JSONObject>> folderChildren
    ) throws Exception {
        String entryPath = entry.relativePath;
        DocumentFile file = entry.document;
        String name = file.getName();
        if (name == null) {
            return;
        }
        String safeName = sanitizeName(name);
        int parentSeparator = entryPath.lastIndexOf('/');
        // The parent path is everything before the last slash: "a/b/c.jpg" gives "a/b", and a
        // top-level file gives the empty path and so the root id.
        String parentPath = parentSeparator == -1 ? "" : entryPath.substring(0, parentSeparator);
        long parentId = resolveFolderPath(parentPath, rootId, folderIds, folderChildren);
        Map<String, JSONObject> children = folderChildren.get(parentId);
        if (children == null) {
            LinkedHashMap<String, JSONObject> fetched = listChildren(parentId);
            children = new LinkedHashMap<>(fetched);
            folderChildren.put(parentId, children);
        }
        long size = file.length();
        long modified = file.lastModified();
        String uri = file.getUri().toString();
        CachedSyncFile cached = database.querySyncFile(accountScope, uri);
        String localSha;
        // Equal size and an equal positive modification time reuse the cached hash without reading
        // the file.
        if (modified > 0 && cached != null && cached.size == size && cached.modified == modified) {
            localSha = cached.lastSyncedSha;
        } else {
            try (InputStream input = getApplicationContext().getContentResolver().openInputStream(file.getUri())) {
                if (input == null) {
                    Logger.warn("Dosya okunamadı: " + safeName);
                    return;
                }
                localSha = sha256Hex(input);
            }
        }
        JSONObject remote = children.get(safeName);
        // A non-file node with that name does not count as the remote copy.
        if (remote != null && !Objects.equals(remote.optString("type"), "file")) remote = null;
        String remoteSha = remote == null ? null : remote.optString("sha256");
        // A missing remote file gives a null hash, which leads to an upload whenever a local hash
        // is known.
        if (!Objects.equals(remoteSha, localSha)) {
            saveStatus("" + safeName, true);
            Long expectedVersion = null;
            if (remote != null) {
                long version = remote.optLong("version");
                expectedVersion = version > 0 ? version : null;
            }
            remote = uploadFile(parentId, safeName, file.getUri(), size, expectedVersion);
            uploadedCount++;
            // The listing is updated so a later entry with the same sanitized name sees this
            // upload.
            children.put(safeName, remote);
        }
        String fileUri = file.getUri().toString();
        long remoteId = remote.optLong("id");
        String remoteRecordSha = remote.optString("sha256");
        // A reply without a hash records the local hash instead.
        if (StringsKt.isBlank(remoteRecordSha)) {
            remoteRecordSha = localSha;
        }
        database.insertSyncFile(accountScope, fileUri, remoteId, entryPath, size, modified, remoteRecordSha, remote.optLong("version"));
        updateStatus(this, uploadedCount + " dosya yüklendi", 6);
    }

    /**
     * Returns the id of the first folder named name among the owned top-level nodes or among the
     * children of parentId, and creates the folder when none matches. Names are compared exactly.
     */
    public final long ensureFolder(String name, Long parentId) throws Exception {
        JSONObject response = sendApiRequest(
                "GET",
                parentId == null ? "/api/v1/nodes?scope=owned" : "/api/v1/nodes?parent_id=" + parentId,
                null
        );
        JSONArray nodes = response.getJSONArray("items");
        for (int index = 0; index < nodes.length(); index += 1) {
            JSONObject node = nodes.getJSONObject(index);
            if (Objects.equals(node.optString("type"), "folder") &&
                    Objects.equals(node.optString("name"), name)) {
                return node.getLong("id");
            }
        }
        JSONObject created = sendApiRequest("POST", "/api/v1/folders", new JSONObject()
                .put("name", name).put("parent_id", parentId == null ? JSONObject.NULL : parentId).toString());
        return created.getJSONObject("item").getLong("id");
    }

    /**
     * Maps a relative folder path to a remote id by walking segment by segment from the root,
     * using cached ids and listings and creating each missing folder. "a/b" resolves "a" in the
     * root's listing, then "b" in a's listing, and stores both paths in folderIds.
     */
    public final long resolveFolderPath(
            String relativePath,
            long rootId,
            LinkedHashMap<String, Long> folderIds,
            LinkedHashMap<Long, Map<String, JSONObject>> folderChildren
    ) throws Exception {
        if (StringsKt.isBlank(relativePath)) {
            return rootId;
        }
        Long cached = folderIds.get(relativePath);
        if (cached != null) {
            return cached;
        }
        String currentPath = "";
        long currentId = rootId;
        for (String part : StringsKt.split(relativePath, new char[]{'/'}, false, 0)) {
            currentPath = StringsKt.isBlank(currentPath) ? part : currentPath + "/" + part;
            Long knownId = folderIds.get(currentPath);
            if (knownId != null) {
                currentId = knownId;
            }
            if (folderIds.get(currentPath) != null) {
                continue;
            }
            Map<String, JSONObject> siblings = folderChildren.get(currentId);
            if (siblings == null) {
                LinkedHashMap<String, JSONObject> fetched = listChildren(currentId);
                siblings = new LinkedHashMap<>(fetched);
                folderChildren.put(currentId, siblings);
            }
            JSONObject folder = siblings.get(part);
            // A non-folder node with that name does not count, and a new folder is requested.
            if (folder == null || !Objects.equals(folder.optString("type"), "folder")) {
                folder = null;
            }
            if (folder == null) {
                JSONObject created = sendApiRequest("POST", "/api/v1/folders", new JSONObject()
                        .put("name", part).put("parent_id", currentId).toString());
                folder = created.getJSONObject("item");

                // The created folder joins the cached listing, so siblings resolved later find it
                // without another request.
                siblings.put(part, folder);
            }
            currentId = folder.getLong("id");
            folderIds.put(currentPath, currentId);
        }
        return currentId;
    }

    /**
     * Appends every child in sorted order with its relative path of sanitized names, recursing
     * into each folder right after adding it.
     */
    public final void collectFiles(DocumentFile parent, String prefix, ArrayList<UploadEntry> entries) throws InterruptedException {
        checkPaused();
        for (DocumentFile child : listSorted(parent)) {
            String name = child.getName();
            if (name == null) {
                continue;
            }
            String safeName = sanitizeName(name);
            String relative = StringsKt.isBlank(prefix) ? safeName : prefix + "/" + safeName;
            entries.add(new UploadEntry(relative, child));
            if (child.isDirectory()) {
                collectFiles(child, relative, entries);
            }
        }
    }

    /**
     * Returns the children of parent ordered by the three SyncLambda key selectors in turn,
     * listing and sorting each folder only once per run.
     */
    public final List<DocumentFile> listSorted(DocumentFile parent) {
        String key = parent.getUri().toString();
        List<DocumentFile> cached = sortedListCache.get(key);
        if (cached == null) {
            DocumentFile[] children = parent.listFiles();
            Function1[] selectors = {new SyncLambda(1), new SyncLambda(2), new SyncLambda(3)};
            Comparator<DocumentFile> order = ComparisonsKt.compareBy(selectors);
            if (children.length != 0) {
                // The array from listFiles is copied before sorting.
                children = Arrays.copyOf(children, children.length);
                if (children.length > 1) {
                    Arrays.sort(children, order);
                }
            }
            cached = Arrays.asList(children);
            sortedListCache.put(key, cached);
        }
        return cached;
    }

    /**
     * Updates or adds the single open event for this kind and name in sync_events, and shows or
     * clears a transfer notification for uploads and downloads.
     */
    public final void reportEvent(String kind, String name, String status, long offset, long total, boolean complete) {
        name = StringsKt.removePrefix(name, "");
        // During folder sync with the pause flag set, an unfinished upload or download is marked
        // as paused and its notification is cleared.
        boolean pausedNow = !complete && getInputData().getString("upload_uri") == null &&
                prefs.getBoolean("sync_paused", false) &&
                (kind.equals("upload") || kind.equals("download"));
        if (pausedNow) {
            status = "Duraklatıldı";
        }
        try {
            JSONArray events = new JSONArray(prefs.getString("sync_events", "[]"));
            JSONObject event = null;
            // Scans from newest to oldest. The newest open match is reused and older open
            // duplicates are removed; walking backwards keeps the remaining indices valid.
            for (int index = events.length() - 1; index >= 0; index -= 1) {
                JSONObject candidate = events.optJSONObject(index);
                if (candidate == null || candidate.optBoolean("complete", false) ||
                        !Objects.equals(candidate.optString("kind"), kind) ||
                        !StringsKt.removePrefix(candidate.optString("name"), "").equals(name)) {
                    continue;
                }
                if (event == null) {
                    event = candidate;
                } else {
                    events.remove(index);
                }
            }
            if (event == null) {
                event = new JSONObject();
                events.put(event);
            }
            event.put("kind", kind).put("name", name).put("message", status)
                    .put("offset", offset).put("size", total).put("complete", complete)
                    .put("paused", pausedNow);
            // The list keeps the 50 newest events by dropping from the front.
            while (events.length() > 50) {
                events.remove(0);
            }
            // Failures reading or writing the event list are ignored; the notification step below
            // still runs.
            prefs.edit().putString("sync_events", events.toString()).apply();
        } catch (Exception ignored) {
        }
        if (kind.equals("upload") || kind.equals("download")) {
            Context context = getApplicationContext();
            if (!complete && !pausedNow) {
                SyncHelper.showTransferProgress(
                        context,
                        kind,
                        name,
                        offset,
                        total,
                        StringsKt.isBlank(status) ? kind.equals("download") ? "İndiriliyor" : "" : status
                );
            } else {
                // Finished or paused transfers cancel the notification whose id comes from kind
                // and name: the hash masked to 30 bits plus 2000, so ids fall in
                // 2000..1,073,743,823.
                int notificationId = ((kind + ":" + name).hashCode() & 0x3fffffff) + 2000;
                NotificationManagerCompat.from(context).cancel(null, notificationId);
            }
        }
    }

    // Flag bits pick defaults: 8 leaves the event incomplete, 16 leaves it not failed, 32 omits the item list.
    public static void recordSyncEvent(CloudSyncWorker worker, String uploadJobId, String rootName, String message, ArrayList<UploadEntry> snapshotEntries, int flags) {
        // A clear bit means true: flags 0 mark the event complete and failed and pass the item
        // list.
        boolean complete = (flags & 8) == 0;
        boolean failed = (flags & 16) == 0;
        List<UploadEntry> snapshot = (flags & 32) != 0 ? null : snapshotEntries;
        SharedPreferences prefs = worker.prefs;
        try {
            JSONArray events = new JSONArray(prefs.getString("sync_events", "[]"));
            JSONObject event = null;
            // Folder upload events are found by job id from the oldest end; a new one is appended
            // when none exists.
            for (int index = 0; index < events.length(); index += 1) {
                JSONObject candidate = events.optJSONObject(index);
                if (candidate != null && Objects.equals(candidate.optString("job_id"), uploadJobId)) {
                    event = candidate;
                    break;
                }
            }
            if (event == null) {
                event = new JSONObject().put("kind", "folder_upload").put("job_id", uploadJobId);
                events.put(event);
            }
            event.put("name", rootName).put("message", message).put("complete", complete)
                    .put("failed", failed);
            // A new item list replaces the old one, but each path already listed keeps its status
            // and error; new paths start as pending.
            if (snapshot != null) {
                JSONArray oldItems = event.optJSONArray("items");
                LinkedHashMap<String, JSONObject> byPath = new LinkedHashMap<>();
                if (oldItems != null) {
                    for (int i = 0; i < oldItems.length(); i++) {
                        JSONObject old = oldItems.optJSONObject(i);
                        if (old != null) {
                            byPath.put(old.optString("path"), old);
                        }
                    }
                }
                JSONArray items = new JSONArray();
                for (UploadEntry entry : snapshot) {
                    DocumentFile document = entry.document;
                    JSONObject old = byPath.get(entry.relativePath);
                    items.put(new JSONObject().put("path", entry.relativePath)
                            .put("type", document.isDirectory() ? "folder" : "file")
                            .put("size", document.isDirectory() ? 0L : document.length())
                            .put("status", old == null ? "pending" : old.optString("status", "pending"))
                            .put("error", old == null ? "" : old.optString("error", "")));
                }
                event.put("items", items).put("size", snapshot.size());
                int completed = 0;
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (Objects.equals(item == null ? null : item.optString("status"), "completed")) {
                        completed++;
                    }
                }
                // offset holds the number of completed items, the same count updateEventItem
                // keeps.
                event.put("offset", completed);
            }
            while (events.length() > 50) {
                events.remove(0);
            }
            // The same 50-event cap as reportEvent applies, and the list is written synchronously.
            prefs.edit().putString("sync_events", events.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts one failure and reports it in the status, the event list and a notification. The
     * notification id is the path's hash plus 3000, so repeated errors for one path replace a
     * single notice.
     */
    public final void recordError(String relativePath, Exception error) {
        failedCount += 1;
        String detail = error.getMessage();
        if (detail == null || StringsKt.isBlank(detail)) {
            detail = "bilinmeyen hata";
        }
        updateStatus(this, relativePath + " daha sonra yeniden denenecek: " + detail, 4);
        reportEvent("error", relativePath, "hata: " + detail, 0, 0, false);
        Context context = getApplicationContext();
        String title = "Yükleme hatası: " + relativePath;
        String body = detail;
        int notificationId = relativePath.hashCode() + 3000;
        SyncHelper.showNotification(
                context,
                "errors",
                title,
                body,
                notificationId
        );
    }

    /**
     * Fetches shares newer than the last seen id, posts one notification per share with the share
     * id plus 2000 as its id, and stores the largest id seen. Request and parse failures end the
     * step silently.
     */
    public final void syncShares() throws Exception {
        long lastShareId = prefs.getLong("last_share_id", 0);
        JSONObject jsonResponse;
        try {
            jsonResponse = sendApiRequest("GET",
                    "/api/v1/shares/incoming?since=" + lastShareId,
                    null
            );
        } catch (Throwable t) {
            jsonResponse = null;
        }
        if (jsonResponse == null) {
            return;
        }
        JSONArray shares;
        try {
            shares = jsonResponse.getJSONArray("shares");
        } catch (Throwable t) {
            shares = null;
        }
        if (shares == null) {
            return;
        }
        long newest = lastShareId;
        for (int index = 0; index < shares.length(); index += 1) {
            JSONObject share = shares.getJSONObject(index);
            // A share without an id counts as lastShareId and does not move the marker.
            long id = share.optLong("id", lastShareId);
            newest = Math.max(
                    newest,
                    id
            );
            String sharedName = share.optString("node_name", "dosya");
            String permission = share.optString("permission", "okuma");
            String message = sharedName + " dosyası size " + permission + " izinlerle paylaşıldı.";
            Context context = getApplicationContext();
            String title = "Yeni paylaşım";
            String body = message;
            int notificationId = (int) id + 2000;
            SyncHelper.showNotification(
                    context,
                    "shares",
                    title,
                    body,
                    notificationId
            );
        }
        // Stored only when it grew, so an empty reply writes nothing.
        if (newest > lastShareId) {
            prefs.edit().putLong(
                    "last_share_id",
                    newest
            ).apply();
        }
    }

    /**
     * Streams one remote file into target, throttled to the download limit, and verifies size and
     * SHA-256 when the item gives them. The target is opened with mode "wt" so earlier content is
     * truncated. Any mismatch throws, and createTempFile then deletes the target.
     */
    public final void downloadFile(JSONObject item, Uri target) throws Exception {
        checkPaused();
        long id = item.getLong("id");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                account.server + "/api/v1/files/" + id + "/download"
        ).openConnection();
        try {
            connection.setRequestProperty(
                    "Authorization",
                    "Bearer " + account.token
            );
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(600000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Dosya indirilemedi");
            }
            OutputStream localOutput = getApplicationContext().getContentResolver().openOutputStream(target, "wt");
            if (localOutput == null) {
                throw new IllegalStateException("Yerel dosya açılamadı");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int limitMbps = RangesKt.coerceIn(
                    prefs.getInt("download_speed_limit_mbps", 0),
                    0,
                    1024
            );
            // The limit is stored in MB/s; 0 disables throttling.
            long limitBps = limitMbps * 1024L * 1024L;
            long chunkStartedAt = SystemClock.elapsedRealtime();
            String safeName = item.optString("name", "Dosya");
            // A missing size_bytes gives -1: no size check is made, and progress shows a total of
            // 0.
            long expectedSize = item.optLong("size_bytes", -1);
            long copied = 0;
            try (
                    InputStream input = connection.getInputStream();
                    OutputStream output = localOutput
            ) {
                byte[] buffer = new byte[65536];
                long lastDisplayReport = 0;
                long bytesSinceCheckpoint = 0;
                while (true) {
                    checkPaused();
                    int count = input.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    output.write(
                            buffer,
                            0,
                            count
                    );
                    digest.update(
                            buffer,
                            0,
                            count
                    );
                    copied += count;
                    // Same pacing as uploadChunk: at a limit of 1, the first 65,536 bytes are due
                    // after 62 ms, and the loop sleeps for whatever part of that has not yet
                    // passed.
                    if (limitBps > 0 && count > 0) {
                        bytesSinceCheckpoint += count;
                        long targetElapsed = bytesSinceCheckpoint * 1000L / limitBps;
                        long delay = targetElapsed - (SystemClock.elapsedRealtime() - chunkStartedAt);
                        if (delay > 0) {
                            SystemClock.sleep(delay);
                        }
                    }
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastDisplayReport >= 750) {
                        reportEvent("download", safeName, "İndiriliyor", copied, expectedSize < 0 ? 0 : expectedSize, false);
                        lastDisplayReport = now;
                    }
                }
            }
            // A short or long stream throws before the hash is compared.
            if (expectedSize >= 0 && copied != expectedSize) {
                throw new IllegalStateException("İndirilen dosyanın boyutu doğrulanamadı");
            }
            String expectedSha = item.optString("sha256");
            String actualSha = ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", new SyncLambda(6));
            // A blank expected hash skips the check, and letter case is ignored in the comparison.
            if (!StringsKt.isBlank(expectedSha) && !actualSha.equalsIgnoreCase(expectedSha)) {
                throw new IllegalStateException("İndirilen dosyanın özeti doğrulanamadı");
            }
            reportEvent("download", safeName, "İndirildi", copied, copied, true);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends one JSON request with the bearer token and returns the parsed reply object. Non-2xx
     * replies throw IllegalStateException with the server's message, or "HTTP <status>" when there
     * is none.
     */
    public final JSONObject sendApiRequest(String method, String path, String body)
            throws IOException, JSONException, InterruptedException {
        // Every API call first runs checkPaused, so each request is a point where a pause, stop or
        // account change takes effect.
        checkPaused();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                account.server + path
        ).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + account.token);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000);
            // Only requests with a body set doOutput and a JSON content type; the GET and DELETE
            // calls here pass null.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream rawOutput = connection.getOutputStream();
                try (BufferedOutputStream output = rawOutput instanceof BufferedOutputStream
                        ? (BufferedOutputStream) rawOutput
                        : new BufferedOutputStream(rawOutput, 8192)) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream responseStream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String responseBody = null;
            if (responseStream != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(responseStream, StandardCharsets.UTF_8), 8192)) {
                    responseBody = TextStreamsKt.readText(reader);
                }
            }
            if (status < 200 || status >= 300) {
                String message = null;
                try {
                    JSONObject json = new JSONObject(responseBody == null ? "" : responseBody);
                    message = json.optString("message");
                } catch (Throwable t) {
                    message = null;
                }
                if (message != null && StringsKt.isBlank(message)) {
                    message = null;
                }
                if (message == null) {
                    message = "HTTP " + status;
                }
                throw new IllegalStateException(message);
            }
            // An empty or non-object success reply throws JSONException.
            return new JSONObject(responseBody == null ? "" : responseBody);
        } finally {
            // The connection is disconnected on every path, including thrown errors.
            connection.disconnect();
        }
    }
}
