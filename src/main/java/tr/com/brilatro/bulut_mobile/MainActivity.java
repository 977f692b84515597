/*
 * Native side of the app: at creation it registers call handlers under two channel names, and it
 * offers helpers for media thumbnails, saving downloads, installing an update package, pausing
 * sync events and scheduling background sync. Activity and permission results come back through
 * the overridden callbacks. These match the request-code fields and answer the pending l_2
 * callback held in a field, then clear that field, so a second request started before the first
 * returns would overwrite it. Shared state lives in the private preferences from getSyncPrefs: a
 * JSON array under sync_events capped at 50 entries, per-scope status text and flags. Background
 * work is queued with WorkManager for CloudSyncWorker, and database access goes through a lazily
 * built SyncDatabase that onDestroy closes together with the I/O pool.
 */
package tr.com.brilatro.bulut_mobile;

import a5.l_2;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.NetworkRequestCompat;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import i0.SyncScheduler;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FileAlreadyExistsException;
import kotlin.io.FileSystemException;
import kotlin.io.NoSuchFileException;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p0.Logger;

import q4.e_2;

import app.sync.BridgeCallHandler;
import app.sync.ServiceFactory;
import app.sync.SyncAccountSnapshot;
import app.sync.SyncDatabase;
import app.sync.SyncHelper;

import tasks.PathEntry;

public final class MainActivity extends e_2 {
    public static final int DEFAULT_FLAGS = 0;

    public final String syncChannel = "tr.com.brilatro.bulut_mobile/sync";
    public final String updateChannel = "tr.com.brilatro.bulut_mobile/update";
    /**
     * Request codes are only compared against the codes that come back in onActivityResult and
     * onRequestPermissionsResult, so each flow must start with the matching value.
     */
    public final int filePickRequestCode = 7012;
    public final int folderPickRequestCode = 7016;
    public final int installRequestCode = 7013;
    public final int cameraPermissionRequestCode = 7014;
    public final int recordRequestCode = 7015;
    public final int mediaPermissionRequestCode = 7017;

    /**
     * Builds the two-key map returned to pickers: the tree uri as text and its display name. A
     * fixed folder label is used when DocumentFile reports no name, so callers always get a
     * non-null name.
     */
    public final Map<String, Object> buildUriInfo(final Uri uri) {
        final String baseName = DocumentFile.fromTreeUri(this, uri).getName();
        final String name = baseName != null ? baseName : "Klasör";
        final Pair[] pairs = new Pair[]{new Pair("uri", uri.toString()), new Pair("name", name)};
        final LinkedHashMap<String, Object> info = new LinkedHashMap<>(MapsKt.mapCapacity(2));
        MapsKt.putAll(info, pairs);
        return info;
    }

    /**
     * Two worker threads for runMediaTask; onDestroy shuts the pool down, after which submissions
     * are rejected.
     */
    public final ExecutorService ioExecutor = Executors.newFixedThreadPool(2);
    /**
     * Created on first getValue and cast to SyncDatabase wherever it is used; onDestroy closes it.
     */
    public final Lazy databaseHolder = LazyKt.lazy(new ServiceFactory(this, 0));

    public final Lazy workerHolder = LazyKt.lazy(new ServiceFactory(this, 1));

    public l_2 permissionCallback;
    public l_2 pickCallback;
    public l_2 recordCallback;
    public MediaRecorder recorder;
    public File recordingFile;
    public File captureFile;

    /**
     * Apk path kept while the user grants install permission; onActivityResult retries the install
     * and clears it only once the install is started.
     */
    public String pendingApkPath;
    /**
     * Optional parent id copied into the next folder upload's input; every pick result path resets
     * it to null.
     */
    public Long uploadParentId;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two handlers with selector 0 and 1 are bound to the sync and update channel names before
        // any call can arrive.
        setMethodCallHandler(syncChannel, new BridgeCallHandler(this, 0));
        setMethodCallHandler(updateChannel, new BridgeCallHandler(this, 1));
    }

    public final void installApk(final String apkPath) {
        // The authority is the package name plus ".updates", so it must match the FileProvider
        // declared for the app, and the file must lie inside that provider's configured paths or
        // getUriForFile throws.
        final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", new File(apkPath));
        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // grant read access to the package uri
        intent.addFlags(1);
        startActivity(intent);
    }

    /**
     * Maps a remote id to the local content uri stored for the signed-in account's storage scope.
     * It returns null when the id is null, nobody is signed in, no uri is stored, or the uri can
     * no longer be opened.
     */
    public final String resolveMediaUri(final Long descriptor) throws IOException {
        if (descriptor == null) {
            return null;
        }
        final SyncAccountSnapshot snapshot = SyncHelper.loadAccountSnapshot(this);
        if (snapshot == null) {
            return null;
        }
        final String uri = ((SyncDatabase) databaseHolder.getValue()).findUriByRemoteId(snapshot.storageScope, descriptor);
        if (uri == null) {
            return null;
        }

        final Uri target = Uri.parse(uri);
        // the uri only counts when it can still be opened
        boolean readable;
        try {
            // Opening and at once closing an asset descriptor tests access without reading data;
            // any failure, including a revoked permission, counts as unreadable.
            final Closeable descriptorFile = getContentResolver().openAssetFileDescriptor(target, "r");
            if (descriptorFile != null) {
                descriptorFile.close();
                readable = true;
            } else {
                readable = false;
            }
        } catch (Throwable readableFailure) {
            readable = false;
        }
        return readable ? uri : null;
    }

    /**
     * Produces JPEG bytes for a stored item, or null when the uri can't be resolved or decoded.
     * Videos use a frame near 0.1 s (100000 microseconds, closest sync frame); images are decoded
     * twice, first for bounds only, then downsampled. The bitmap is then optionally center-cropped
     * to a square and scaled so its longer edge is at most maxSize.
     */
    public final byte[] createThumbnail(final Long descriptor, final String mimeType, final int maxSize, final boolean crop) {
        try {
            final String uriText = resolveMediaUri(descriptor);
            if (uriText == null) {
                return null;
            }

            final Uri uri = Uri.parse(uriText);
            Bitmap bitmap = null;
            if (mimeType.startsWith("video/")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // release in finally frees the native retriever even when setDataSource or
                    // frame extraction throws.
                    retriever.setDataSource(this, uri);
                    bitmap = retriever.getFrameAtTime(100000L, 2);
                    if (bitmap == null) {
                        return null;
                    }
                } finally {
                    retriever.release();
                }
            } else {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels; if
                // it fails both stay -1 and the loop below keeps sampleSize at 1.
                bounds.inJustDecodeBounds = true;
                InputStream boundsStream = getContentResolver().openInputStream(uri);
                if (boundsStream != null) {
                    try {
                        BitmapFactory.decodeStream(boundsStream, null, bounds);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(boundsStream, th);
                        throw th;
                    }
                    boundsStream.close();
                }
                // halve the decode size until it is at most twice the requested edge
                int sampleSize = 1;
                bitmap = null;
                while (true) {
                    // Example with a 4000x3000 image and maxSize 256, limit 512: sampleSize 1, 2
                    // and 4 give 4000, 2000 and 1000 wide, too big; at 8 the size is 500x375,
                    // which fits, so the decode uses 8.
                    if (bounds.outWidth / sampleSize <= maxSize * 2 && bounds.outHeight / sampleSize <= maxSize * 2) {
                        break;
                    }
                    sampleSize *= 2;
                }
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                InputStream stream = getContentResolver().openInputStream(uri);
                // A second stream is needed because the bounds pass consumed the first.
                if (stream == null) {
                    return null;
                }
                try {
                    bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(stream, th);
                    throw th;
                }
                stream.close();
                if (bitmap == null) {
                    return null;
                }
            }
            Bitmap sourceBitmap = bitmap;
            Bitmap croppedBitmap = sourceBitmap;
            if (crop) {
                // Continuing the example with crop on, 500x375 gives edge 375 and x offset
                // (500-375)/2 = 62, so the square is taken from the middle.
                final int edge = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                croppedBitmap = Bitmap.createBitmap(sourceBitmap, (sourceBitmap.getWidth() - edge) / 2, (sourceBitmap.getHeight() - edge) / 2, edge, edge);
            }
            Bitmap sourceForScaling = croppedBitmap;
            // Without crop, 500x375 with maxSize 256 scales by 0.512 to 256x192; the min with 1.0
            // keeps small images from being enlarged, and Math.max(1, ...) stops very thin images
            // collapsing to zero. With crop the target is fixed at maxSize by maxSize.
            double widthScale = Math.min(1.0d, maxSize / (double) Math.max(sourceForScaling.getWidth(), sourceForScaling.getHeight()));
            int targetWidth = crop ? maxSize : Math.max(1, (int) (sourceForScaling.getWidth() * widthScale));
            int targetHeight = crop ? maxSize : Math.max(1, (int) (sourceForScaling.getHeight() * widthScale));
            boolean sameSize = sourceForScaling.getWidth() == targetWidth && sourceForScaling.getHeight() == targetHeight;
            boolean sameSize1 = sameSize;
            Bitmap scaledBitmap = sameSize1 ? sourceForScaling : Bitmap.createScaledBitmap(sourceForScaling, targetWidth, targetHeight, true);
            Bitmap bitmapToEncode = scaledBitmap;
            byte[] value;
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                // Cropped squares use quality 82 and full-shape thumbnails 86.
                bitmapToEncode.compress(Bitmap.CompressFormat.JPEG, crop ? 82 : 86, output);
                // Identity checks stop recycling the same bitmap twice: createBitmap may return
                // the source itself when the crop covers it whole, and no scaled copy exists when
                // the size already matches.
                if (bitmapToEncode != sourceForScaling) {
                    bitmapToEncode.recycle();
                }
                if (sourceForScaling != sourceBitmap) {
                    sourceForScaling.recycle();
                }
                sourceBitmap.recycle();
                value = output.toByteArray();
            } catch (Throwable th) {
                CloseableKt.closeFinally(output, th);
                throw th;
            }
            output.close();
            return value;
        } catch (Throwable th) {
            // Any failure, including IOException from resolveMediaUri, is rethrown unchanged
            // without declaring a checked exception.
            throw sneakyThrow(th);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        SyncHelper syncHelper = SyncHelper.INSTANCE;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == installRequestCode) {
            final String update = pendingApkPath;
            // Before API 26 no per-app install permission exists; from 26 on, the install is
            // retried only if the user granted it. Otherwise pendingApkPath stays set.
            if (update != null && (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls())) {
                installApk(update);
                pendingApkPath = null;
                return;
            }
            return;
        }
        if (requestCode == recordRequestCode) {
            final File capture = recordingFile;
            // -1 is RESULT_OK; an empty or missing file also counts as failure, and then the file
            // is deleted and null is reported.
            if (resultCode == -1 && capture != null && capture.isFile() && capture.length() > 0L) {
                final l_2 callback = recordCallback;
                if (callback != null) {
                    callback.d(capture.getAbsolutePath());
                }
            } else {
                if (capture != null) {
                    capture.delete();
                }
                final l_2 callback2 = recordCallback;
                if (callback2 != null) {
                    callback2.d(null);
                }
            }
            recordCallback = null;
            recordingFile = null;
            return;
        }
        final int i = resultCode;
        if (requestCode != filePickRequestCode && requestCode != folderPickRequestCode) {
            return;
        }
        // Cancelled or empty results give null, which is reported as null to the pick callback.
        final Uri selected = (i != -1 || data == null) ? null : data.getData();
        final l_2 result = pickCallback;
        if (result == null) {
            pickCallback = null;
            uploadParentId = null;
            return;
        }
        if (selected == null) {
            result.d(null);
            pickCallback = null;
            uploadParentId = null;
            return;
        }
        // This request code starts a one-time upload of the chosen tree instead of adding it as a
        // sync root; a missing session yields an AUTH error through result.a.
        if (requestCode == folderPickRequestCode) {
            final SyncAccountSnapshot snapshot = SyncHelper.loadAccountSnapshot(this);
            if (snapshot == null) {
                result.a("AUTH", "Klasör yüklemek için yeniden oturum açın", null);
                pickCallback = null;
                uploadParentId = null;
                return;
            }
            final String fingerprint = snapshot.sessionFingerprint;
            // persistable read access
            getContentResolver().takePersistableUriPermission(selected, 1);
            Map input = new LinkedHashMap();
            input.put("account_scope", fingerprint);
            input.put("upload_uri", selected.toString());
            // A fresh random job id ties together the work input, the event entry and the unique
            // work name.
            input.put("upload_job_id", UUID.randomUUID().toString());
            final Long parent = uploadParentId;
            if (parent != null) {
                input.put("upload_parent_id", parent.longValue());
            }
            final Data inputSet = new Data(input);
            SyncScheduler.prepareInput(inputSet);
            final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CloudSyncWorker.class);
            builder.setConstraints(new Constraints(new NetworkRequestCompat(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L,
                    CollectionsKt.toSet(new LinkedHashSet<>())));
            builder.setInputData(inputSet);
            // The tag uses the first 24 characters of the fingerprint, so all folder uploads of
            // one account share it.
            builder.addTag("brilatro-folder-upload-" + StringsKt.take(fingerprint, 24));
            final OneTimeWorkRequest request = builder.build();
            final Map information = buildUriInfo(selected);
            String displayName = (String) ((Map) information).get("name");
            if (displayName == null) {
                displayName = "Klasör";
            }
            final String eventUploadJob = inputSet.getString("upload_job_id");
            // parent_id is -1 when no parent was set, so the event always carries a numeric value.
            final Pair[] pairs = new Pair[]{new Pair("uri", selected.toString()), new Pair("parent_id", parent != null ? parent.longValue() : -1L)};
            final LinkedHashMap folderEvent = new LinkedHashMap(MapsKt.mapCapacity(2));
            MapsKt.putAll(folderEvent, pairs);
            try {
                final SharedPreferences prefs = getSyncPrefs();
                String existing = prefs.getString("sync_events", "[]");
                if (existing == null) {
                    existing = "[]";
                }
                final JSONArray history = new JSONArray(existing);
                final JSONObject entry = new JSONObject()
                    .put("kind", "folder_upload")
                    .put("name", displayName)
                    .put("message", "Yükleme sırasına alındı")
                    .put("offset", 0)
                    .put("size", 0)
                    .put("complete", false);
                if (eventUploadJob != null) {
                    entry.put("job_id", eventUploadJob);
                }
                // Numbers and booleans keep their JSON types; other values become strings and
                // nulls become JSONObject.NULL.
                for (final Map.Entry<String, Object> item : ((Map<String, Object>) folderEvent).entrySet()) {
                    final String key = item.getKey();
                    final Object value = item.getValue();
                    if (value == null) {
                        entry.put(key, JSONObject.NULL);
                    } else if (value instanceof Number) {
                        entry.put(key, (Number) value);
                    } else if (value instanceof Boolean) {
                        entry.put(key, ((Boolean) value).booleanValue());
                    } else {
                        entry.put(key, value.toString());
                    }
                }
                history.put(entry);
                // keep only the latest 50 events
                while (history.length() > 50) {
                    history.remove(0);
                }
                getSyncPrefs().edit().putString("sync_events", history.toString()).commit();
            } catch (Throwable eventFailure) {
                // the event history is best effort
            }
            // The name joins 16 characters of the fingerprint and 16 of the random job id; with
            // KEEP, an identical name already queued makes this request a no-op.
            WorkManagerImpl.getInstance(this).enqueueUniqueWork("brilatro-folder-upload-" + StringsKt.take(fingerprint, 16) + "-" + StringsKt.take(inputSet.getString("upload_job_id"), 16), ExistingWorkPolicy.KEEP, request);
            getSyncPrefs().edit().putString("status_" + snapshot.storageScope, (displayName) + " yükleme sırasına alındı").apply();
            result.d(information);
            pickCallback = null;
            uploadParentId = null;
            return;
        }
        // persistable read and write access
        getContentResolver().takePersistableUriPermission(
                selected,
                3
        );
        // Other picks add the tree as a sync root. With no account, the list starts empty and is
        // not saved, yet sync is still scheduled.
        SyncAccountSnapshot account = SyncHelper.loadAccountSnapshot(this);
        Collection existing = account == null ? CollectionsKt.emptyList() : syncHelper.loadRoots(this, account.storageScope);
        final ArrayList<String> folders = new ArrayList<>(existing);
        final Iterator<String> iterator = folders.iterator();
        boolean found = false;
        // Linear search on the uri string keeps the roots free of duplicates while preserving
        // their order.
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            if (Objects.equals(iterator.next(), selected.toString())) {
                found = true;
                break;
            }
        }
        if (!found) {
            folders.add(selected.toString());
        }
        SyncAccountSnapshot account1 = SyncHelper.loadAccountSnapshot(this);
        if (account1 != null) {
            syncHelper.saveRoots(this, account1.storageScope, folders);
        }
        schedulePeriodicSync();
        // Besides the periodic job, one immediate run is queued, appended to or replacing any
        // existing one.
        SyncScheduler.schedule(this, ExistingWorkPolicy.APPEND_OR_REPLACE);
        result.d(buildUriInfo(selected));
        pickCallback = null;
        uploadParentId = null;
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts running media tasks before the database they may use is closed.
        ioExecutor.shutdownNow();
        ((SyncDatabase) databaseHolder.getValue()).close();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == mediaPermissionRequestCode) {
            // Only the first result is checked; 0 is PERMISSION_GRANTED, and an empty array counts
            // as denied.
            final boolean granted = grantResults.length != 0 && grantResults[0] == 0;
            final l_2 result = permissionCallback;
            if (result != null) {
                result.d(granted);
            }
            permissionCallback = null;
            return;
        }
        if (requestCode != cameraPermissionRequestCode) {
            return;
        }
        // Camera results re-query both permissions instead of reading grantResults, so the
        // callback reports true only when camera and audio are both held.
        boolean granted = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0 && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == 0;
        final boolean granted1 = granted;
        final l_2 result = permissionCallback;
        if (result != null) {
            result.d(granted1);
        }
        permissionCallback = null;
    }

    /**
     * Runs once per account: the flag key uses the first 24 fingerprint characters. It cancels the
     * account's old unique sync work, stores the flag with a synchronous commit, then schedules
     * sync with REPLACE. After that, later calls return at once.
     */
    public final void startSplitUploadIfNeeded() {
        final SyncAccountSnapshot snapshot = SyncHelper.loadAccountSnapshot(this);
        if (snapshot == null) {
            return;
        }
        final String fingerprint = snapshot.sessionFingerprint;
        // done once per account
        final String flag = "split_upload_queue_" + StringsKt.take(fingerprint, 24);
        if (getSyncPrefs().getBoolean(flag, false)) {
            return;
        }
        WorkManagerImpl.getInstance(this).cancelUniqueWork("brilatro-cloud-sync-" + StringsKt.take(fingerprint, 24));
        getSyncPrefs().edit().putBoolean(flag, true).commit();
        SyncScheduler.schedule(this, ExistingWorkPolicy.REPLACE);
    }

    /**
     * Moves a temporary file into the public Downloads subfolder and deletes the source. It
     * returns a display path on API 29+ or an absolute path below that, and null when the source
     * or target location is missing.
     */
    public final String saveToDownloads(final String sourcePath, final String fileName, final String mimeType) throws IOException {
        final File source = new File(sourcePath);
        if (!source.isFile()) {
            Logger.warn("İndirilen geçici dosya bulunamadı");
            return null;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            final ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", mimeType);
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/Example Cloud");
            // is_pending 1 hides the entry from other apps until the copy finishes and the flag is
            // cleared below.
            values.put("is_pending", 1);
            final Uri target = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                Logger.warn("İndirilenler klasöründe dosya oluşturulamadı");
                return null;
            }
            try {
                final OutputStream output = getContentResolver().openOutputStream(target);
                if (output == null) {
                    throw new IllegalStateException("İndirilen dosya yazılamadı");
                }
                try {
                    final InputStream input = new FileInputStream(source);
                    try {
                        ByteStreamsKt.copyTo(input, output, 8192);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(input, th);
                        throw th;
                    }
                    input.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(output, th);
                    throw th;
                }
                output.close();
                final ContentValues ready = new ContentValues();
                ready.put("is_pending", 0);
                getContentResolver().update(target, ready, null, null);
            } catch (Exception exception) {
                // On any failure the half-written MediaStore row is removed and the exception is
                // rethrown; the source file is kept.
                getContentResolver().delete(target, null, null);
                throw exception;
            }
            source.delete();
            return "İndirilenler/Example Cloud/" + fileName;
        }
        final File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Example Cloud");
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.warn("İndirilenler klasörü oluşturulamadı");
            return null;
        }
        final File target1 = new File(directory, fileName);
        if (!source.exists()) {
            throw new NoSuchFileException(source, null, "The source file doesn't exist.");
        }
        // An existing file of the same name is deleted first, so the copy overwrites it; if
        // deletion fails, the method throws.
        if (target1.exists() && !target1.delete()) {
            throw new FileAlreadyExistsException(source, target1, "Tried to overwrite the destination, but failed to delete it.");
        }
        if (source.isDirectory()) {
            if (!target1.mkdirs()) {
                throw new FileSystemException(source, target1, "Failed to create target directory.");
            }
            source.delete();
        } else {
            final File parent = target1.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            final InputStream input1 = new FileInputStream(source);
            try {
                final OutputStream output = new FileOutputStream(target1);
                try {
                    ByteStreamsKt.copyTo(input1, output, 8192);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(output, th);
                    throw th;
                }
                output.close();
            } catch (Throwable th) {
                CloseableKt.closeFinally(input1, th);
                throw th;
            }
            input1.close();
            source.delete();
        }
        return target1.getAbsolutePath();
    }

    /**
     * Marks every unfinished upload or download event as paused or resumed, updating its message.
     * Other kinds, such as folder_upload, and completed events are left alone.
     */
    public final void setSyncPaused(final boolean paused) throws JSONException {
        String stored = getSyncPrefs().getString("sync_events", "[]");
        final JSONArray history = new JSONArray(stored != null ? stored : "[]");
        boolean changed = false;
        for (int index = 0; index < history.length(); index++) {
            final JSONObject entry = history.optJSONObject(index);
            if (entry == null) {
                continue;
            }
            final String action = entry.optString("kind");
            if (SetsKt.setOf(new String[]{"upload", "download"}).contains(action) && !entry.optBoolean(
                "complete",
                false
            )) {
                final String eventName = entry.optString("name", "Dosya");
                entry.put("paused", paused);
                String statusMessage;
                if (paused) {
                    statusMessage = "Duraklatıldı";
                } else if (Objects.equals(action, "download")) {
                    statusMessage = "İndiriliyor";
                } else {
                    statusMessage = "Devam ediyor";
                }
                entry.put("message", statusMessage);
                changed = true;
                if (paused) {
                    // notification id derived from the event kind and name
                    final int notificationId = ((action + ":" + eventName).hashCode() & 0x3fffffff) + 2000;
                    NotificationManagerCompat.from(this).cancel(null, notificationId);
                }
            }
        }
        // Preferences are written only when at least one entry changed, and apply writes them
        // asynchronously.
        if (changed) {
            getSyncPrefs().edit().putString("sync_events", history.toString()).apply();
        }
    }

    public final SharedPreferences getSyncPrefs() {
        // Mode 0 is MODE_PRIVATE; schedulePeriodicSync reads the same file by name.
        return getSharedPreferences("brilatro_sync", 0);
    }

    /**
     * Runs the task on the I/O pool, wrapped in a PathEntry together with this activity and the
     * result. If the pool is shut down, it reports a MEDIA error through result.a instead of
     * throwing.
     */
    public final void runMediaTask(final l_2 result, Function0 task) {
        try {
            ioExecutor.execute(new PathEntry(task, this, result, 1));
        } catch (final RejectedExecutionException exception) {
            result.a("MEDIA", "Yerel medya işlemi durduruldu", null);
        }
    }

    public final void schedulePeriodicSync() {
        final SharedPreferences prefs = getSharedPreferences("brilatro_sync", 0);
        // wifi_only defaults to true, so without a stored choice sync waits for an unmetered
        // network.
        final NetworkType networkType = prefs.getBoolean("wifi_only", true) ? NetworkType.UNMETERED : NetworkType.CONNECTED;
        Constraints constraints = new Constraints(
                new NetworkRequestCompat(null),
                networkType,
                false,
                false,
                false,
                false,
                -1L,
                -1L,
                CollectionsKt.toSet(new LinkedHashSet<>())
        );
        // 15 minutes
        final PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(CloudSyncWorker.class, 15, TimeUnit.MINUTES);
        builder.setConstraints(constraints);
        final Map input = new LinkedHashMap();
        // trigger_only marks runs started by this periodic schedule, as opposed to the upload
        // input built for folder picks.
        input.put("trigger_only", Boolean.TRUE);
        final Data inputData = new Data(input);
        SyncScheduler.prepareInput(inputData);
        builder.setInputData(inputData);
        final PeriodicWorkRequest request = builder.build();
        final WorkManagerImpl workManager = WorkManagerImpl.getInstance(this);
        // This runs as the unique periodic work "brilatro-cloud-sync". Scheduling again, for example
        // after the Wi-Fi setting changes, updates that single entry.
        workManager.enqueueUniquePeriodicWork("brilatro-cloud-sync", ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
