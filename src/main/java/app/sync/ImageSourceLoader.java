/*
 * Runs a deferred image load for a remote id on behalf of MainActivity, with the work chosen by
 * the mode field. Mode 0 loads the account snapshot and maps the remote id to a local document URI
 * through the sync database. It then copies that document into the OriginalPreviewCache directory
 * under a SHA-256 based name and returns the cached file's absolute path, or null when any step
 * finds nothing. Any other mode delegates to MainActivity.createThumbnail with the "image/"
 * prefix. Every exception, checked or not, leaves invoke unchanged through sneakyThrow.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import d6.SyncLambda;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;

import tr.com.brilatro.bulut_mobile.MainActivity;

public final class ImageSourceLoader implements Function0 {
    public final int mode;
    public final MainActivity activity;
    /**
     * May be null; mode 0 then returns null without touching storage.
     */
    public final Long remoteId;

    public ImageSourceLoader(MainActivity activity, Long remoteId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.remoteId = remoteId;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0: {
                    MainActivity mainActivity = this.activity;
                    Long remoteId = this.remoteId;
                    mainActivity.getClass();
                    String absolutePath = null;
                    // Each missing piece along the chain (id, account snapshot, stored URI) ends
                    // the lookup with a null result rather than an error.
                    if (remoteId != null) {
                        SyncAccountSnapshot syncAccountSnapshot = SyncHelper.loadAccountSnapshot(mainActivity);
                        if (syncAccountSnapshot != null) {
                            String uriString = ((SyncDatabase) mainActivity.databaseHolder.getValue()).findUriByRemoteId(syncAccountSnapshot.storageScope, remoteId);
                            if (uriString != null) {
                                OriginalPreviewCache originalPreviewCache = (OriginalPreviewCache) mainActivity.workerHolder.getValue();
                                Uri uri = Uri.parse(uriString);
                                uri.getClass();
                                String storageScope = syncAccountSnapshot.storageScope;
                                long id = remoteId;
                                // The check-copy-trim sequence runs while holding the cache
                                // instance's monitor, so two loads through this class cannot write
                                // and rename over each other. It also means trimCache cannot
                                // delete another load's temp file mid-copy.
                                synchronized (originalPreviewCache) {
                                    Context context = originalPreviewCache.context;
                                    // Only a document that exists, grants this process read
                                    // permission and reports a non-empty MIME type is cached;
                                    // otherwise the result stays null.
                                    if (DocumentFile.fromSingleUri(context, uri).exists()
                                            && context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
                                            && !TextUtils.isEmpty(DocumentFile.fromSingleUri(context, uri).getType())) {
                                        // DocumentFile.length() reports 0 when the size is
                                        // unknown, which later turns off both size checks.
                                        long expectedSize = DocumentFile.fromSingleUri(context, uri).length();
                                        // The cache file name is derived from the account, the remote id and the source's metadata
                                        String cacheKey = storageScope + "\n" + id + "\n" + expectedSize + "\n" + DocumentFile.fromSingleUri(context, uri).lastModified() + "\n" + uri;
                                        // Because size and lastModified are part of the key, an
                                        // edited source gets a new name, and the old entry is left
                                        // for trimCache to evict.
                                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                        byte[] bytes = cacheKey.getBytes(StandardCharsets.UTF_8);
                                        bytes.getClass();
                                        byte[] hashBytes = digest.digest(bytes);
                                        hashBytes.getClass();
                                        // The 32 digest bytes are concatenated with no separator,
                                        // each through the SyncLambda(8) transform. A limit of -1
                                        // turns off truncation, so the "..." marker is never used.
                                        String hash = ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", new SyncLambda(8));
                                        // The second isDirectory covers mkdirs returning false
                                        // because the directory appeared in between. If all three
                                        // checks fail, the result is null.
                                        if (originalPreviewCache.cacheDir.isDirectory() || originalPreviewCache.cacheDir.mkdirs() || originalPreviewCache.cacheDir.isDirectory()) {
                                            File file = new File(originalPreviewCache.cacheDir, hash.concat(".source"));
                                            // A hit needs the cached file to exist and, when the
                                            // source size is known, to have exactly that size; a
                                            // file of the wrong length is treated as a miss.
                                            if (file.isFile() && (expectedSize <= 0L || file.length() == expectedSize)) {
                                                // Touching the modification time marks the hit as
                                                // newest, so trimCache, which keeps files newest
                                                // first, evicts it last.
                                                file.setLastModified(System.currentTimeMillis());
                                                originalPreviewCache.trimCache(file);
                                                absolutePath = file.getAbsolutePath();
                                            } else {
                                                if (file.exists()) {
                                                    file.delete();
                                                }
                                                // The nanoTime suffix gives each attempt its own
                                                // temp name, and the .tmp extension lets trimCache
                                                // sweep leftovers.
                                                File tempFile = new File(originalPreviewCache.cacheDir, hash + "-" + System.nanoTime() + ".tmp");
                                                try {
                                                    InputStream inputStream = originalPreviewCache.context.getContentResolver().openInputStream(uri);
                                                    if (inputStream == null) {
                                                        // A null stream means the document cannot be opened;
                                                        // the finally block still runs and the result is
                                                        // null.
                                                        return null;
                                                    }
                                                    try (InputStream source = inputStream; FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                                                        // Copies with a 1 MiB buffer, then syncs the
                                                        // descriptor so the data is on disk before the
                                                        // rename publishes it.
                                                        ByteStreamsKt.copyTo(source, fileOutputStream, 1048576);
                                                        fileOutputStream.getFD().sync();
                                                    }
                                                    // Only a known size is verified. A mismatch aborts
                                                    // with IllegalStateException, and the finally block
                                                    // removes the temp file.
                                                    if (expectedSize > 0L && tempFile.length() != expectedSize) {
                                                        throw new IllegalStateException("Yerel görüntünün boyutu doğrulanamadı");
                                                    }
                                                    // Writing to a temp file and then renaming means the
                                                    // .source name never points at a partly written
                                                    // copy; a failed rename also throws
                                                    // IllegalStateException.
                                                    if (!tempFile.renameTo(file)) {
                                                        throw new IllegalStateException("Yerel görüntü önbelleğe alınamadı");
                                                    }
                                                    file.setLastModified(System.currentTimeMillis());
                                                    originalPreviewCache.trimCache(file);
                                                    absolutePath = file.getAbsolutePath();
                                                } finally {
                                                    // Runs on every exit path. After a successful rename
                                                    // the temp file no longer exists, so only failed or
                                                    // aborted copies are deleted here.
                                                    if (tempFile.exists()) {
                                                        tempFile.delete();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return absolutePath;
                }
                default:
                    // Passes the remote id through even when it is null, using 2048 and false
                    // where ThumbnailLoader passes 100 and true.
                    return this.activity.createThumbnail(this.remoteId, "image/", 2048, false);
            }
        } catch (Throwable thrown) {
            // Function0.invoke cannot declare checked exceptions, so failures such as IOException
            // from the copy propagate as themselves, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
