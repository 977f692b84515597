package app.sync;

import a1.r_2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import i0.SyncScheduler;

import kotlin.Lazy;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.brilatro.bulut_mobile.CloudSyncWorker;
import tr.com.brilatro.bulut_mobile.MainActivity;

/**
 * One handler class serves two method sets; which switch arm of h runs is fixed at construction by
 * kind, so the activity can register two instances under different channels or names.
 */
public final class BridgeCallHandler implements b5.m_2 {
    /**
     * Selects the method set: 0 routes to the sync and media branch, any other value to the
     * version, URL, download and install branch.
     */
    public final int kind;
    /**
     * Owner of every resource the handler touches: the sync preferences, the database holder, the
     * recorder fields, the stored callbacks and the request codes.
     */
    public final MainActivity activity;

    public BridgeCallHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Reads the method name from call.m and the arguments through call.B, then replies through
     * result. Names that match no case fall to result.b in both arms. Checked exceptions from JSON
     * parsing of sync_events or from the package lookup are not caught here and propagate to the
     * caller.
     */
    @Override
    public final void h(r_2 call, a5.l_2 result) throws PackageManager.NameNotFoundException, IOException, JSONException {
        // Any kind other than 0 takes the default arm, not just 1.
        switch (kind) {
            case 0: {
                MainActivity context = activity;
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                // Held for loadRoots and saveRoots, which are called on the instance; the other
                // SyncHelper calls below are static.
                SyncHelper syncHelper = SyncHelper.INSTANCE;
                String mode = (String) call.m;
                switch (mode) {
                    // Removes one entry from the stored sync_events JSON array by position and
                    // answers true whether or not anything was removed.
                    case "deleteSyncEvent": {
                        Number position = call.B("index");
                        // A missing index becomes -1, which fails the range check below, so the
                        // call is a no-op; an index of 5 on a 3-entry array is ignored the same
                        // way.
                        int index = position == null ? -1 : position.intValue();
                        JSONArray events = new JSONArray(context.getSyncPrefs().getString("sync_events", "[]"));
                        if (index >= 0 && index < events.length()) {
                            events.remove(index);
                            // The array is written back only when an entry was actually removed,
                            // so out-of-range calls leave the preference untouched.
                            context.getSyncPrefs().edit().putString("sync_events", events.toString()).apply();
                        }
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // Returns the raw JSON string, not a parsed list, so the caller parses it; an
                    // absent preference yields "[]".
                    case "syncEvents": {
                        String events = context.getSyncPrefs().getString("sync_events", "[]");
                        result.d(events);
                        break;
                    }
                    // Drops finished entries from the event log in two passes: the first gathers
                    // the names of complete events, the second keeps only entries that are neither
                    // hidden nor share a name with a complete event.
                    case "clearCompletedSyncEvents": {
                        JSONArray items = new JSONArray(context.getSyncPrefs().getString("sync_events", "[]"));
                        JSONArray pending = new JSONArray();
                        LinkedHashSet completed = new LinkedHashSet();
                        // Names are compared with this prefix stripped, so an in-progress entry
                        // named with the prefix and a completed entry with the bare name count as
                        // the same file.
                        String uploadPrefix = "Yükleniyor: ";
                        // Only entries with "complete" true contribute names; entries that are not
                        // JSON objects are skipped here.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject completedJson = items.optJSONObject(i);
                            if (completedJson != null && completedJson.optBoolean("complete", false)) {
                                completed.add(StringsKt.removePrefix(completedJson.optString("name"), uploadPrefix));
                            }
                        }
                        // Example: entries {name:"Yükleniyor: a.jpg"}, {name:"a.jpg",
                        // complete:true} and {name:"b.jpg"} leave only b.jpg, because both a.jpg
                        // entries match the completed name after stripping.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject event = items.optJSONObject(i);
                            String completedDoneName = event == null ? null : StringsKt.removePrefix(event.optString("name"), uploadPrefix);
                            // Hidden means a sync-kind entry with zero size and zero offset; when
                            // event is null the equals check is false, so the optLong calls are
                            // never reached on null.
                            boolean hidden = Objects.equals(event == null ? null : event.optString("kind"), "sync") && event.optLong("size", 0L) == 0L && event.optLong("offset", 0L) == 0L;
                            // Entries that are not JSON objects are kept unchanged, and
                            // items.get(i) copies the original value rather than the parsed
                            // object.
                            if (event == null || !hidden && !completed.contains(completedDoneName)) {
                                pending.put(items.get(i));
                            }
                        }
                        // The filtered array replaces the whole stored log; apply writes
                        // asynchronously, so a read right after may still see the old value in
                        // other processes.
                        context.getSyncPrefs().edit().putString("sync_events", pending.toString()).apply();
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // These getters each return the stored value or their default: wifi-only true,
                    // upload timeout 10 minutes, both speed limits 0, run slice 7 minutes, paused
                    // false. The defaults match the fallbacks used by the matching setters below.
                    case "wifiOnly":
                        result.d(Boolean.valueOf(context.getSyncPrefs().getBoolean("wifi_only", true)));
                        break;
                    case "uploadTimeoutMinutes":
                        result.d(Integer.valueOf(context.getSyncPrefs().getInt("upload_timeout_minutes", 10)));
                        break;
                    case "downloadSpeedLimitMbps":
                        result.d(Integer.valueOf(context.getSyncPrefs().getInt("download_speed_limit_mbps", 0)));
                        break;
                    case "uploadSpeedLimitMbps":
                        result.d(Integer.valueOf(context.getSyncPrefs().getInt("upload_speed_limit_mbps", 0)));
                        break;
                    case "syncRunSliceMinutes":
                        result.d(Integer.valueOf(context.getSyncPrefs().getInt("sync_run_slice_minutes", 7)));
                        break;
                    case "syncPaused":
                        result.d(Boolean.valueOf(context.getSyncPrefs().getBoolean("sync_paused", false)));
                        break;
                    // The paused flag is kept in two places, the preference and the activity
                    // field, and both are set together so neither lags the other.
                    case "pauseSync":
                        context.getSyncPrefs().edit().putBoolean("sync_paused", true).apply();
                        context.setSyncPaused(true);
                        result.d(Boolean.valueOf(true));
                        break;
                    // Clears both paused flags, reschedules the periodic job, then queues a
                    // one-off run with REPLACE so any queued run is superseded; the reply is the
                    // boolean returned by SyncScheduler.schedule.
                    case "resumeSync":
                        context.getSyncPrefs().edit().putBoolean("sync_paused", false).apply();
                        context.setSyncPaused(false);
                        context.schedulePeriodicSync();
                        result.d(Boolean.valueOf(SyncScheduler.schedule(context, ExistingWorkPolicy.REPLACE)));
                        break;
                    // Every argument is optional: kind defaults to "upload", name to "Dosya",
                    // transferred and total to 0.
                    case "showTransferProgress": {
                        String kindRaw = call.B("kind");
                        String kind = (String) (kindRaw == null ? "upload" : kindRaw);
                        String nameRaw = call.B("name");
                        String name = (String) (nameRaw == null ? "Dosya" : nameRaw);
                        Number transferredArg = call.B("transferred");
                        Number totalArg = call.B("total");
                        String stateRaw = call.B("state");
                        // When state is missing it is derived from kind: "download" gives
                        // "İndiriliyor" and any other kind gives "Yükleniyor"; a supplied state is
                        // used as is.
                        String state = (String) (stateRaw == null ? stateRaw != null ? stateRaw : kind.equals("download") ? "İndiriliyor" : "Yükleniyor" : stateRaw);
                        SyncHelper.showTransferProgress(context, kind, name, Long.valueOf(transferredArg != null ? transferredArg.longValue() : 0L).longValue(), Long.valueOf(totalArg != null ? totalArg.longValue() : 0L).longValue(), (String) state);
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // Cancels a transfer notification by an id derived from kind and name, using
                    // the same defaults for missing arguments as showTransferProgress.
                    case "clearTransferProgress": {
                        String kindRaw2 = call.B("kind");
                        String kind2 = (String) (kindRaw2 == null ? "upload" : kindRaw2);
                        String nameRaw2 = call.B("name");
                        String name2 = nameRaw2 == null ? "Dosya" : nameRaw2;
                        String str = kind2 + ":" + name2;
                        // The mask clears the sign bit and bit 30, so the id lies between 2000 and
                        // 1073743823; for example a hashCode of -1 masks to 1073741823 and gives
                        // 1073743823.
                        NotificationManagerCompat.from(context).cancel(null, (str.hashCode() & 0x3fffffff) + 2000);
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // A missing enabled argument stores true; the periodic job is rescheduled so
                    // the changed network condition takes effect.
                    case "setWifiOnly": {
                        Boolean enabled = call.B("enabled");
                        context.getSyncPrefs().edit().putBoolean("wifi_only", enabled != null ? enabled.booleanValue() : true).apply();
                        context.schedulePeriodicSync();
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // The timeout is clamped to 1..240 minutes: 0 becomes 1, 500 becomes 240, and
                    // a missing value stores 10.
                    case "setUploadTimeoutMinutes": {
                        Number timeoutRaw = call.B("minutes");
                        int minutes = RangesKt.coerceIn(timeoutRaw != null ? timeoutRaw.intValue() : 10, 1, 240);
                        context.getSyncPrefs().edit().putInt("upload_timeout_minutes", minutes).apply();
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // Download limit is clamped to 0..1024; a missing or negative value stores 0,
                    // and 2000 stores 1024.
                    case "setDownloadSpeedLimitMbps": {
                        Number speedRaw = call.B("limit");
                        int limit = RangesKt.coerceIn(speedRaw != null ? speedRaw.intValue() : 0, 0, 1024);
                        context.getSyncPrefs().edit().putInt("download_speed_limit_mbps", limit).apply();
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // Same clamp and default as the download limit, stored under its own key.
                    case "setUploadSpeedLimitMbps": {
                        Number speedRaw2 = call.B("limit");
                        int limit2 = RangesKt.coerceIn(speedRaw2 != null ? speedRaw2.intValue() : 0, 0, 1024);
                        context.getSyncPrefs().edit().putInt("upload_speed_limit_mbps", limit2).apply();
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // Slice minutes are clamped to 1..240 with a default of 7, mirroring
                    // syncRunSliceMinutes.
                    case "setSyncRunSliceMinutes": {
                        Number slice = call.B("minutes");
                        context.getSyncPrefs().edit().putInt("sync_run_slice_minutes", RangesKt.coerceIn(slice != null ? slice.intValue() : 7, 1, 240)).apply();
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // Unlike resumeSync this queues with KEEP, so an already queued one-off run
                    // for the account is left in place rather than restarted.
                    case "accountContextChanged":
                        context.startSplitUploadIfNeeded();
                        context.schedulePeriodicSync();
                        result.d(Boolean.valueOf(SyncScheduler.schedule(context, ExistingWorkPolicy.KEEP)));
                        break;
                    // Forces an immediate run: clears the paused preference, queues a one-off run
                    // with REPLACE and, when both an account exists and the run was queued, sets
                    // the account's status line.
                    case "syncNow": {
                        SyncAccountSnapshot syncAccount = SyncHelper.loadAccountSnapshot(context);
                        // commit writes synchronously, so the cleared flag is on disk before the
                        // run is scheduled; the activity's paused field is not changed here.
                        context.getSyncPrefs().edit().putBoolean("sync_paused", false).commit();
                        boolean queued = SyncScheduler.schedule(context, ExistingWorkPolicy.REPLACE);
                        // With no account the run may still be queued, but no status is written
                        // because the status key needs the account's storage scope.
                        if (syncAccount != null && queued) {
                            context.getSyncPrefs().edit().putString("status_".concat(syncAccount.storageScope), "Senkronizasyon sırası kontrol ediliyor…").apply();
                        }
                        result.d(Boolean.valueOf(queued));
                        break;
                    }
                    // Removes all pending upload state for the current account: queued work,
                    // resume rows in the database, the event log and every upload cursor
                    // preference.
                    case "clearPendingSyncUploads": {
                        SyncAccountSnapshot clearAccount = SyncHelper.loadAccountSnapshot(context);
                        // Without an account snapshot nothing is cancelled or deleted and the call
                        // ends with an AUTH error.
                        if (clearAccount == null) {
                            result.a("AUTH", "Senkronizasyon için yeniden oturum açın", null);
                        } else {
                            // Both the unique sync work and every folder-upload job tagged for
                            // this account are cancelled, using the first 24 characters of the
                            // session fingerprint as in the other branches.
                            WorkManagerImpl.getInstance(context).cancelUniqueWork("brilatro-cloud-sync-".concat(StringsKt.take(clearAccount.sessionFingerprint, 24)));
                            WorkManagerImpl.getInstance(context).cancelAllWorkByTag("brilatro-folder-upload-".concat(StringsKt.take(clearAccount.sessionFingerprint, 24)));
                            // The database is closed on both paths: on failure the exception is
                            // rethrown after closeFinally, on success closeFinally runs with a
                            // null cause.
                            SyncDatabase database2 = new SyncDatabase(context);
                            try {
                                // Only resume rows for this account's storage scope are deleted;
                                // other accounts keep theirs.
                                database2.getWritableDatabase().delete("upload_resume", "account_scope = ?", new String[]{clearAccount.storageScope});
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } finally {
                                    AutoCloseableKt.closeFinally(database2, th);
                                }
                            }
                            AutoCloseableKt.closeFinally(database2, null);
                            // All preference changes go through one editor so the event log reset,
                            // cursor removals and status line land in a single commit.
                            SharedPreferences.Editor editor = context.getSyncPrefs().edit().putString("sync_events", "[]");
                            // Keys are gathered into a separate list first and removed from the
                            // editor afterwards; the removals apply when the editor commits, not
                            // to the map being read. Cursor keys are matched by prefix only, so
                            // cursors of every account are removed.
                            Iterable keys = context.getSyncPrefs().getAll().keySet();
                            Collection destination = new ArrayList();
                            for (Object element : keys) {
                                String key = (String) element;
                                if (key.startsWith("upload_cursor_")) {
                                    destination.add(element);
                                }
                            }
                            for (Object key : destination) {
                                editor.remove((String) key);
                            }
                            // commit is synchronous and its boolean is ignored; the reply is true
                            // regardless.
                            editor.putString("status_".concat(clearAccount.storageScope), "Takılı yüklemeler temizlendi").commit();
                            result.d(Boolean.valueOf(true));
                        }
                        break;
                    }
                    // Only the unique sync work is cancelled here, not tagged folder-upload jobs,
                    // and the reply is true even without an account.
                    case "stopSyncForLogout": {
                        SyncAccountSnapshot account = SyncHelper.loadAccountSnapshot(context);
                        if (account != null) {
                            WorkManagerImpl.getInstance(context).cancelUniqueWork("brilatro-cloud-sync-".concat(StringsKt.take(account.sessionFingerprint, 24)));
                        }
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // Deletes the local document that was uploaded under the given remote id and,
                    // only if that succeeds, drops its row from the sync database.
                    case "removeLocalSyncedItem": {
                        Number mediaIdNumber = call.B("id");
                        if (mediaIdNumber != null) {
                            long mediaId = mediaIdNumber.longValue();
                            SyncAccountSnapshot account = SyncHelper.loadAccountSnapshot(context);
                            Lazy database = context.databaseHolder;
                            if (account == null) {
                                result.a("AUTH", "Oturum bulunamadı", null);
                                break;
                            } else {
                                String str2 = account.storageScope;
                                // Looks up the local URI recorded for this remote id within the
                                // account's scope; no recorded URI means there is nothing to
                                // delete, which counts as success.
                                String str = ((SyncDatabase) database.getValue()).findUriByRemoteId(str2, mediaId);
                                if (str == null) {
                                    result.d(Boolean.valueOf(true));
                                    break;
                                } else {
                                    Uri obj = Uri.parse(str);
                                    boolean documentDeleted = false;
                                    Object deleted;
                                    // The inner catch turns any Exception from the provider into
                                    // false; the outer Result wrapper catches the remaining
                                    // Throwables and the check below maps that failure to false
                                    // too.
                                    try {
                                        try {
                                            documentDeleted = DocumentsContract.deleteDocument(context.getContentResolver(), obj);
                                        } catch (Exception ignored) {
                                        }
                                        deleted = Boolean.valueOf(documentDeleted);
                                    } catch (Throwable failure) {
                                        deleted = ResultKt.createFailure(failure);
                                    }
                                    if (deleted instanceof Result.Failure) {
                                        deleted = Boolean.FALSE;
                                    }
                                    // The database row is kept when deletion failed, so a later
                                    // call can retry the same id.
                                    if ((Boolean) deleted) {
                                        ((SyncDatabase) database.getValue()).deleteSyncFile(str2, str);
                                    }
                                    // Replies with the deletion outcome, so false means the
                                    // document still exists or could not be removed.
                                    result.d(deleted);
                                }
                            }
                        } else {
                            // A missing id is reported as ARG rather than treated as nothing to
                            // do.
                            result.a("ARG", "Öğe bulunamadı", null);
                        }
                        break;
                    }
                    // Pauses or resumes one folder-upload job identified by jobId, whose record is
                    // found in the sync_events log by its job_id field.
                    case "toggleFolderUpload": {
                        String jobId = call.B("jobId");
                        if (jobId == null) {
                            result.a("ARG", "İş bulunamadı", null);
                            break;
                        } else {
                            String action = call.B("action");
                            if (action == null) {
                                result.a("ARG", "İşlem bulunamadı", null);
                                break;
                            } else {
                                SharedPreferences syncPrefs3 = context.getSyncPrefs();
                                JSONArray events = new JSONArray(syncPrefs3.getString("sync_events", "[]"));
                                JSONObject event3 = null;
                                // Stops at the first entry with a matching job_id, so only that
                                // entry is updated when duplicates exist.
                                for (int i2 = 0; i2 < events.length(); i2++) {
                                    JSONObject item = events.optJSONObject(i2);
                                    if (item != null && Objects.equals(item.optString("job_id"), jobId)) {
                                        event3 = item;
                                        break;
                                    }
                                }
                                // This object is the element stored inside events, so the put
                                // calls below change events in place and events.toString() carries
                                // the update.
                                JSONObject uploadSequence = event3;
                                if (uploadSequence == null) {
                                    result.a("ARG", "Klasör yükleme kaydı bulunamadı", null);
                                    break;
                                } else {
                                    SyncAccountSnapshot account = SyncHelper.loadAccountSnapshot(context);
                                    if (account == null) {
                                        result.a("AUTH", "Oturum bulunamadı", null);
                                        break;
                                    } else {
                                        String fingerprint = account.sessionFingerprint;
                                        // The unique name comes from SyncScheduler.uniqueName so
                                        // pause and resume target the same work; the tag covers
                                        // every folder-upload job of the account.
                                        String workName = SyncScheduler.uniqueName(fingerprint, jobId);
                                        String tag = "brilatro-folder-upload-" + StringsKt.take(fingerprint, 24);
                                        // Pause cancels both the unique work and all tagged jobs,
                                        // then marks the event paused and saves the log.
                                        if (action.equals("pause")) {
                                            WorkManagerImpl.getInstance(context).cancelUniqueWork(workName);
                                            WorkManagerImpl.getInstance(context).cancelAllWorkByTag(tag);
                                            uploadSequence.put("message", "Klasör yüklemesi durduruldu").put("paused", true);
                                            context.getSyncPrefs().edit().putString("sync_events", events.toString()).apply();
                                            result.d(Boolean.valueOf(true));
                                        } else if (action.equals("resume")) {
                                            String uriRaw = uploadSequence.optString("uri");
                                            // A blank or missing uri is treated as absent, since
                                            // optString returns an empty string when the key is
                                            // missing.
                                            String folderUri = (String) (StringsKt.isBlank(uriRaw) ? null : uriRaw);
                                            if (folderUri == null) {
                                                result.a("ARG", "Klasör yolu bulunamadı", null);
                                                break;
                                            } else {
                                                // optLong returns 0 for a missing key, so a parent
                                                // id of 0 or below is left out of the input data
                                                // rather than passed as 0.
                                                long parentId2 = uploadSequence.optLong("parent_id");
                                                Long parentId = parentId2 > 0 ? Long.valueOf(parentId2) : null;
                                                Map input = new LinkedHashMap();
                                                // The account_scope entry holds the session
                                                // fingerprint, not the storage scope used by the
                                                // database and preference keys.
                                                input.put("account_scope", fingerprint);
                                                input.put("upload_uri", folderUri);
                                                input.put("upload_job_id", jobId);
                                                if (parentId != null) {
                                                    input.put("upload_parent_id", parentId.longValue());
                                                }
                                                Data inputData = new Data(input);
                                                // Input is passed through SyncScheduler.prepareInput
                                                // before being attached to the request.
                                                SyncScheduler.prepareInput(inputData);
                                                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CloudSyncWorker.class);
                                                Constraints constraints = SyncScheduler.workConstraints();
                                                builder.setConstraints(constraints);
                                                builder.setInputData(inputData);
                                                builder.addTag(tag);
                                                OneTimeWorkRequest request = builder.build();
                                                // Tagged jobs are cancelled before the new request
                                                // is enqueued; REPLACE then swaps out any work still
                                                // held under the unique name.
                                                WorkManagerImpl.getInstance(context).cancelAllWorkByTag(tag);
                                                WorkManagerImpl.getInstance(context).enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request);
                                                // The event is marked resumed only after the enqueue
                                                // call, and the log is saved with the change.
                                                uploadSequence.put("message", "Klasör yüklemesi devam ediyor").put("paused", false);
                                                context.getSyncPrefs().edit().putString("sync_events", events.toString()).apply();
                                                result.d(Boolean.valueOf(true));
                                            }
                                        } else {
                                            // Any action other than "pause" or "resume" is
                                            // rejected without touching work or the log.
                                            result.a("ARG", "Desteklenmeyen işlem", null);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Removes one folder from the account's root list and gives up the persisted
                    // access grant to it; the reply is true even when the folder was not in the
                    // list.
                    case "removeFolder": {
                        String folderUri = call.B("uri");
                        if (folderUri == null) {
                            result.a("ARG", "Klasör bulunamadı", null);
                            break;
                        } else {
                            SyncAccountSnapshot account = SyncHelper.loadAccountSnapshot(context);
                            Iterable roots = CollectionsKt.emptyList();
                            // Without an account the root list is empty, so nothing is filtered
                            // and nothing is saved below.
                            if (account != null) {
                                roots = syncHelper.loadRoots(context, account.storageScope);
                            }
                            Collection valueCollection = new ArrayList();
                            Iterator rootIterator = roots.iterator();
                            while (rootIterator.hasNext()) {
                                String line = (String) rootIterator.next();
                                // Every entry equal to the given uri is dropped, so duplicates are
                                // removed together.
                                if (!Objects.equals(line, folderUri)) {
                                    valueCollection.add(line);
                                }
                            }
                            // The snapshot is loaded again before saving, and the filtered list is
                            // saved only when that second load also finds an account.
                            SyncAccountSnapshot reloaded = SyncHelper.loadAccountSnapshot(context);
                            if (reloaded != null) {
                                syncHelper.saveRoots(context, reloaded.storageScope, (ArrayList) valueCollection);
                            }
                            // Releasing a grant that was never held throws, which is ignored so
                            // the call still succeeds.
                            try {
                                context.getContentResolver().releasePersistableUriPermission(Uri.parse(folderUri), 3);
                            } catch (Exception ignored) {
                            }
                            result.d(Boolean.valueOf(true));
                            break;
                        }
                    }
                    // Parses each stored root into a Uri and replies with the list built by
                    // buildUriInfo, in stored order; no account gives an empty list.
                    case "listFolders": {
                        SyncAccountSnapshot account = SyncHelper.loadAccountSnapshot(context);
                        Iterable roots = CollectionsKt.emptyList();
                        if (account != null) {
                            roots = syncHelper.loadRoots(context, account.storageScope);
                        }
                        Collection infos = new ArrayList(CollectionsKt.collectionSizeOrDefault(roots, 10));
                        Iterator rootIterator = roots.iterator();
                        while (rootIterator.hasNext()) {
                            Uri uri3 = Uri.parse((String) rootIterator.next());
                            infos.add(context.buildUriInfo(uri3));
                        }
                        result.d(infos);
                        break;
                    }
                    // Stores result and the optional parent id on the activity and opens the
                    // folder picker; no reply is sent here, so the answer depends on the
                    // activity's result handling for folderPickRequestCode.
                    case "pickUploadFolder": {
                        context.pickCallback = result;
                        Number parentIdNumber = call.B("parentId");
                        context.uploadParentId = parentIdNumber != null ? Long.valueOf(parentIdNumber.longValue()) : null;
                        Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT_TREE").addFlags(193);
                        context.startActivityForResult(intent2, context.folderPickRequestCode);
                        break;
                    }
                    // Same picker as pickUploadFolder but with another flag set and
                    // filePickRequestCode, and no parent id is stored.
                    case "pickFolder": {
                        context.pickCallback = result;
                        Intent intent4 = new Intent("android.intent.action.OPEN_DOCUMENT_TREE").addFlags(195);
                        context.startActivityForResult(intent4, context.filePickRequestCode);
                        break;
                    }
                    // Missing arguments default to the "errors" channel and empty title and body;
                    // the last argument is fixed at 0.
                    case "showNotification": {
                        String channelRaw = call.B("channel");
                        String channelId = (String) (channelRaw == null ? "errors" : channelRaw);
                        String titleRaw = call.B("title");
                        String title = (String) (titleRaw == null ? "" : titleRaw);
                        String bodyRaw = call.B("body");
                        SyncHelper.showNotification(context, channelId, title, (String) (bodyRaw == null ? "" : bodyRaw), 0);
                        result.d(Boolean.valueOf(true));
                        break;
                    }
                    // Replies with the account's stored status line, or a default when none is
                    // stored, or a sign-in prompt when there is no account.
                    case "syncStatus": {
                        SyncAccountSnapshot account = SyncHelper.loadAccountSnapshot(context);
                        String defaultStat = "Henüz senkronize edilmedi";
                        String message = defaultStat;
                        if (account == null) {
                            message = "Senkronizasyon için oturum açın";
                        } else {
                            message = context.getSyncPrefs().getString("status_".concat(account.storageScope), defaultStat);
                            // getString can only return null here if null was stored, and that
                            // case falls back to the sign-in prompt rather than the default.
                            if (message == null) {
                                message = "Senkronizasyon için oturum açın";
                            }
                        }
                        result.d(message);
                        break;
                    }
                    case "startAudioNote": {
                        // A non-zero result means the permission is not granted, and the call ends
                        // with a PERMISSION error without touching the recorder fields.
                        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != 0) {
                            result.a("PERMISSION", "Mikrofon izni gerekli", null);
                            break;
                        } else {
                            // Only one recording may run at a time; a second start reports
                            // RECORDING and leaves the first untouched.
                            if (context.recorder != null) {
                                result.a("RECORDING", "Ses kaydı zaten devam ediyor", null);
                                break;
                            } else {
                                try {
                                    // The file name carries the current time in milliseconds, so
                                    // successive recordings in the cache directory get distinct
                                    // names.
                                    File file4 = new File(context.getCacheDir(), "sesli-not-" + System.currentTimeMillis() + ".m4a");
                                    MediaRecorder into = new MediaRecorder();
                                    // Recorder and file are stored before prepare(), so the cleanup
                                    // in the catch releases this recorder and deletes its file when
                                    // prepare() or start() fails.
                                    context.captureFile = file4;
                                    context.recorder = into;
                                    into.setAudioSource(1);
                                    into.setOutputFormat(2);
                                    into.setAudioEncoder(3);
                                    // Bit rate is set to 128000 and sampling rate to 44100; both
                                    // must be set before prepare.
                                    into.setAudioEncodingBitRate(128000);
                                    into.setAudioSamplingRate(44100);
                                    into.setOutputFile(file4.getAbsolutePath());
                                    into.prepare();
                                    into.start();
                                    result.d(Boolean.valueOf(true));
                                } catch (Exception failure) {
                                    // On failure both activity fields are cleared so a later start
                                    // is not blocked by the RECORDING check, and the exception
                                    // message, or a fallback, is returned.
                                    MediaRecorder failedRecorder = context.recorder;
                                    if (failedRecorder != null) {
                                        failedRecorder.release();
                                    }
                                    context.recorder = null;
                                    File file5 = context.captureFile;
                                    if (file5 != null) {
                                        file5.delete();
                                    }
                                    context.captureFile = null;
                                    String message2 = failure.getMessage();
                                    result.a("AUDIO", message2 == null ? "Ses kaydı başlatılamadı" : message2, null);
                                }
                            }
                        }
                        break;
                    }
                    // Stops the running recording and replies with the file path, or an AUDIO
                    // error when no usable file was produced.
                    case "stopAudioNote": {
                        MediaRecorder activeRecorder = context.recorder;
                        if (activeRecorder == null) {
                            result.a("RECORDING", "Devam eden ses kaydı yok", null);
                            break;
                        } else {
                            // The file is captured before the fields are cleared, since both the
                            // success and failure paths still need it.
                            File stopped = context.captureFile;
                            try {
                                activeRecorder.stop();
                                activeRecorder.release();
                                context.recorder = null;
                                context.captureFile = null;
                                // A missing, non-regular or empty file yields an AUDIO error
                                // instead of a path.
                                if (stopped != null && stopped.isFile() && stopped.length() > 0) {
                                    result.d(stopped.getAbsolutePath());
                                } else {
                                    result.a("AUDIO", "Ses kaydı oluşturulamadı", null);
                                }
                            } catch (Exception failure) {
                                // When stop throws, the recorder is still released, its partial
                                // file deleted and both fields cleared, so a new recording can
                                // start.
                                activeRecorder.release();
                                context.recorder = null;
                                if (stopped != null) {
                                    stopped.delete();
                                }
                                context.captureFile = null;
                                String message3 = failure.getMessage();
                                result.a("AUDIO", message3 == null ? "Ses kaydı tamamlanamadı" : message3, null);
                            }
                        }
                        break;
                    }
                    // Starts a camera app that writes the photo to a new cache file exposed
                    // through a FileProvider URI; the answer is left to the activity's result
                    // handling for recordRequestCode.
                    case "capturePhoto": {
                        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != 0) {
                            result.a("PERMISSION", "Kamera izni gerekli", null);
                            break;
                        } else {
                            File file3 = new File(context.getCacheDir(), "camera-photo-" + System.currentTimeMillis() + ".jpg");
                            // The authority is the package name plus ".updates", and the file must
                            // fall under a path that provider allows or getUriForFile throws.
                            Uri providerUri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", file3);
                            Intent intent3 = new Intent("android.media.action.IMAGE_CAPTURE");
                            intent3.putExtra("output", providerUri);
                            intent3.addFlags(3);
                            // When no app can handle the intent the call fails with CAMERA before
                            // any state is stored on the activity.
                            if (intent3.resolveActivity(context.getPackageManager()) == null) {
                                result.a("CAMERA", "Kamera uygulaması bulunamadı", null);
                                break;
                            } else {
                                // The file and callback are stored only after a handler is found,
                                // so a failed resolve leaves any previous values in place.
                                context.recordingFile = file3;
                                context.recordCallback = result;
                                context.startActivityForResult(intent3, context.recordRequestCode);
                            }
                        }
                        break;
                    }
                    // Requests only the permissions not yet granted from a list of camera,
                    // microphone and storage permissions chosen by SDK level.
                    case "requestMediaPermissions": {
                        ArrayList list = CollectionsKt.arrayListOf(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"});
                        // From SDK 33 the three per-type media read permissions replace
                        // READ_EXTERNAL_STORAGE.
                        if (Build.VERSION.SDK_INT >= 33) {
                            list.add("android.permission.READ_MEDIA_IMAGES");
                            list.add("android.permission.READ_MEDIA_VIDEO");
                            list.add("android.permission.READ_MEDIA_AUDIO");
                        } else {
                            list.add("android.permission.READ_EXTERNAL_STORAGE");
                        }
                        ArrayList baseList = new ArrayList();
                        Iterator permissionIterator = list.iterator();
                        while (permissionIterator.hasNext()) {
                            Object entry3 = permissionIterator.next();
                            if (ContextCompat.checkSelfPermission(context, (String) entry3) != 0) {
                                baseList.add(entry3);
                            }
                        }
                        List listLeftToRight = (List) baseList;
                        // When all are already granted the call answers true at once; otherwise
                        // result is stored and the answer depends on the permission result
                        // handling.
                        if (listLeftToRight.isEmpty()) {
                            result.d(Boolean.valueOf(true));
                        } else {
                            context.permissionCallback = result;
                            context.requestPermissions((String[]) listLeftToRight.toArray(new String[0]), context.cameraPermissionRequestCode);
                        }
                        break;
                    }
                    // Below SDK 33 there is no runtime notification permission, so the answer is
                    // true without prompting.
                    case "requestNotificationPermission":
                        if (Build.VERSION.SDK_INT < 33) {
                            result.d(Boolean.valueOf(true));
                        } else if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0) {
                            result.d(Boolean.valueOf(true));
                        } else {
                            context.permissionCallback = result;
                            context.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, context.mediaPermissionRequestCode);
                        }
                        break;
                    // A missing id is passed on as null, and the reply is whatever resolveMediaUri
                    // returns for it.
                    case "localUri": {
                        Number maIdNumber2 = call.B("id");
                        result.d(context.resolveMediaUri(maIdNumber2 == null ? null : Long.valueOf(maIdNumber2.longValue())));
                        break;
                    }
                    // localOriginalPath and localImage use the same loader and differ only in its
                    // last argument, 0 here and 1 below; both run through runMediaTask, which
                    // receives result.
                    case "localOriginalPath": {
                        Number originalMaIdNumber = call.B("id");
                        context.runMediaTask(result, new ImageSourceLoader(context, originalMaIdNumber == null ? null : Long.valueOf(originalMaIdNumber.longValue()), 0));
                        break;
                    }
                    case "localImage": {
                        Number idNumber2 = call.B("id");
                        context.runMediaTask(result, new ImageSourceLoader(context, idNumber2 == null ? null : Long.valueOf(idNumber2.longValue()), 1));
                        break;
                    }
                    // The thumbnail loader gets the id, possibly null, and the mime type,
                    // defaulting to an empty string.
                    case "localThumbnail": {
                        Number thumbIdNumber = call.B("id");
                        Long maCollection = thumbIdNumber == null ? null : Long.valueOf(thumbIdNumber.longValue());
                        String thumbMimeRaw = call.B("mime");
                        String thumbMime = (String) (thumbMimeRaw == null ? "" : thumbMimeRaw);
                        context.runMediaTask(result, new ThumbnailLoader(context, maCollection, thumbMime));
                        break;
                    }
                    // Unknown method names go to result.b.
                    default:
                        result.b();
                        break;
                }
            } break;
            // Serves the app-level methods: version lookup, URL opening, saving to downloads and
            // APK installation.
            default: {
                MainActivity context = activity;
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                String mode = (String) call.m;
                switch (mode) {
                    case "getVersionCode": {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        // On SDK 29 and above the long version code is used; the cast to int keeps
                        // only its low 32 bits.
                        result.d(Integer.valueOf((int) (Build.VERSION.SDK_INT >= 29 ? packageInfo.getLongVersionCode() : packageInfo.versionCode)));
                        break;
                    }
                    // Opens http and https links with a fixed browser package first, then falls
                    // back to any app that handles the VIEW intent.
                    case "openUrl": {
                        String value3 = call.B("url");
                        if (value3 == null) {
                            result.a("ARG", "Bağlantı bulunamadı", null);
                        } else {
                            Uri uri = Uri.parse(value3);
                            // Other schemes skip the fixed browser and go straight to the generic
                            // intent below.
                            boolean opened = Objects.equals(uri.getScheme(), "http") || Objects.equals(uri.getScheme(), "https");
                            if (opened) {
                                Intent browserIntent = new Intent("android.intent.action.VIEW", uri).setPackage("com.android.chrome");
                                try {
                                    context.startActivity(browserIntent);
                                    opened = true;
                                } catch (ActivityNotFoundException noBrowser) {
                                    opened = false;
                                }
                            }
                            String str4 = "Bağlantı açılamadı";
                            if (!opened) {
                                try {
                                    context.startActivity(new Intent("android.intent.action.VIEW", uri));
                                    opened = true;
                                } catch (ActivityNotFoundException notFound) {
                                    // Only when the generic intent also finds no handler does the
                                    // call fail with URL; otherwise it answers true.
                                    result.a("URL", str4, null);
                                    break;
                                }
                            }
                            result.d(Boolean.valueOf(opened));
                        }
                        break;
                    }
                    // Copies a file into downloads through saveToDownloads and replies with its
                    // result; path and name are required.
                    case "publishDownload": {
                        String path = call.B("path");
                        String str5 = "ARG";
                        if (path == null) {
                            result.a(str5, "Dosya yolu bulunamadı", null);
                        } else {
                            String value4 = call.B("name");
                            if (value4 == null) {
                                result.a(str5, "Dosya adı bulunamadı", null);
                            } else {
                                String value5 = call.B("mime");
                                // A missing mime type falls back to application/octet-stream.
                                String mime3 = value5 == null ? value5 != null ? value5 : "application/octet-stream" : value5;
                                try {
                                    result.d(context.saveToDownloads(path, value4, mime3));
                                } catch (Exception exception) {
                                    String value2 = exception.getMessage();
                                    if (value2 == null) {
                                        value2 = "Dosya kaydedilemedi";
                                    }
                                    result.a("DOWNLOAD", value2, null);
                                }
                            }
                        }
                        break;
                    }
                    // Installs a downloaded APK, first checking that the path is given and names a
                    // regular file.
                    case "installApk": {
                        String apkPath2 = call.B("path");
                        if (apkPath2 == null) {
                            result.a("ARG", "APK yolu bulunamadı", null);
                        } else if (!new File(apkPath2).isFile()) {
                            result.a("FILE", "İndirilen APK bulunamadı", null);
                        } else {
                            // From SDK 26 the app needs permission to request installs; without it
                            // the path is kept and the unknown-sources settings screen is opened
                            // for installRequestCode.
                            if (Build.VERSION.SDK_INT >= 26) {
                                boolean canInstallPackages = context.getPackageManager().canRequestPackageInstalls();
                                if (canInstallPackages) {
                                    context.installApk(apkPath2);
                                } else {
                                    context.pendingApkPath = apkPath2;
                                    Intent field3 = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context.getPackageName()));
                                    context.startActivityForResult(field3, context.installRequestCode);
                                }
                            } else {
                                context.installApk(apkPath2);
                            }
                            // The reply is true on all three paths, including when installation is
                            // deferred until the settings screen returns.
                            result.d(Boolean.valueOf(true));
                        }
                        break;
                    }
                    // Unknown method names in this set also go to result.b.
                    default:
                        result.b();
                        break;
                }
            } break;
        }
    }
}
