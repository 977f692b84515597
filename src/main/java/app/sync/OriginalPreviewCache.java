/*
 * Owns a fixed subdirectory of the app cache for copied source images and keeps it bounded.
 * trimCache deletes stray .tmp files and evicts .source files beyond a count and size limit,
 * always sparing the file just used. ImageSourceLoader reads context and cacheDir directly and
 * calls trimCache after each hit or copy.
 */
package app.sync;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;

public final class OriginalPreviewCache {
    public final Context context;
    public final File cacheDir;

    public OriginalPreviewCache(Context context) {
        // Keeps the application context, so the cache does not hold on to the Context it was built
        // from, such as an Activity.
        this.context = context.getApplicationContext();
        this.cacheDir = new File(this.context.getCacheDir(), "examplecorp-original-previews");
    }

    // Removes leftover temp files and keeps at most three cached sources within 512 MiB
    public final void trimCache(File file) {
        List sources;
        // listFiles returns null when the directory is missing or unreadable, and the temp sweep
        // is then skipped.
        File[] cachedFiles = this.cacheDir.listFiles();
        int keptCount = 0;
        if (cachedFiles != null) {
            ArrayList tempFiles = new ArrayList();
            for (File cachedFile : cachedFiles) {
                if (cachedFile.isFile() && FilesKt.getExtension(cachedFile).equals("tmp")) {
                    tempFiles.add(cachedFile);
                }
            }
            Iterator it = tempFiles.iterator();
            while (it.hasNext()) {
                ((File) it.next()).delete();
            }
        }
        // Lists the directory again after the deletions so removed temp files are not counted.
        File[] cachedFiles2 = this.cacheDir.listFiles();
        if (cachedFiles2 != null) {
            ArrayList sourceFiles = new ArrayList();
            for (File cachedFile : cachedFiles2) {
                if (cachedFile.isFile() && FilesKt.getExtension(cachedFile).equals("source")) {
                    sourceFiles.add(cachedFile);
                }
            }
            sources = CollectionsKt.sortedWith(sourceFiles, new SortComparator(2));
        } else {
            sources = null;
        }
        long totalSize = 0L;
        for (Iterator it = (sources == null ? CollectionsKt.emptyList() : sources).iterator(); it.hasNext();) {
            File source = (File) it.next();
            // Walking newest first, the passed file is always kept and counted. Any other file is
            // kept only while fewer than three are kept and the running total stays within
            // 536870912 bytes. Example with sizes 300, 200, 100 and 10 MiB: the first two are kept
            // (500 MiB), 100 would reach 600 and is deleted, and 10 brings the total to 510 and is
            // kept as the third.
            if (!Objects.equals(source, file) && (keptCount >= 3 || source.length() + totalSize > 536870912L)) {
                source.delete();
            } else {
                keptCount++;
                totalSize += source.length();
            }
        }
    }
}
