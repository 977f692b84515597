/*
 * Robolectric tests for the update channel through the per-test Host. They cover the version code,
 * opening links, copying a cached file into the shared Download collection through MediaStore, and
 * installing an APK once installs from unknown sources are allowed. Started intents come from
 * Robolectric's queue, so lastStarted drains it to keep earlier ones from leaking into later
 * checks. Bad arguments answer ARG, and failed copies or missing files answer DOWNLOAD or FILE.
 */
package tr.com.brilatro.bulut_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;


public class UpdateChannelTest extends Hosted {

    private File cacheFile(String name, byte[] content) throws Exception {
        File file = new File(host.app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private int downloadRows() {
        // Counts every Downloads row, so a failed copy can be shown to leave no pending entry.
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    // The last activity started, or null; the earlier ones are dropped.
    private Intent lastStarted() {
        Intent last = shadowOf(host.activity).getNextStartedActivity();
        // Each call removes one queued intent; the loop empties the queue.
        while (shadowOf(host.activity).getNextStartedActivity() != null) {
            continue;
        }
        return last;
    }

    @Test
    public void versionCodeIsTheManifestsOne() throws Exception {
        assertEquals(1, host.update("getVersionCode").value);
    }

    @Test
    public void openUrlOpensTheLinkInTheBrowser() throws Exception {
        assertEquals(true, host.update("openUrl", "url", "https://example.com/a").value);
        Intent opened = lastStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a", opened.getDataString());
        // A missing url answers ARG.
        assertEquals("ARG", host.update("openUrl").code);
    }

    @Test
    public void publishDownloadCopiesIntoDownloads() throws Exception {
        File source = cacheFile("rapor.tmp", new byte[]{1, 2, 3});
        // The answer is a display path; the bytes land under Download, the source is deleted, and
        // the row ends with is_pending 0 and the given MIME type.
        assertEquals("İndirilenler/Example Cloud/rapor.pdf",
                host.update("publishDownload", "path", source.getPath(), "name", "rapor.pdf", "mime", "application/pdf").value);
        File published = new File(Environment.getExternalStorageDirectory(), "Download/Example Cloud/rapor.pdf");
        assertEquals(3, published.length());
        assertFalse(source.exists());
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow("is_pending")));
            assertEquals("application/pdf", rows.getString(rows.getColumnIndexOrThrow("mime_type")));
        }
    }

    @Test
    public void publishDownloadErrors() throws Exception {
        assertEquals("ARG", host.update("publishDownload", "name", "a.pdf").code);
        assertEquals("ARG", host.update("publishDownload", "path", "/x").code);
        // Missing name or path answers ARG; a path to no file answers DOWNLOAD.
        assertEquals("DOWNLOAD", host.update("publishDownload", "path", "/no/such/file", "name", "a.pdf").code);

        // The copy fails when a file stands where the folder must be; the pending row goes.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        Files.write(new File(downloads, "Example Cloud").toPath(), new byte[]{0});
        File source = cacheFile("b.tmp", new byte[]{1});
        // The copy fails with DOWNLOAD, no row is left and the source is kept.
        assertEquals("DOWNLOAD", host.update("publishDownload", "path", source.getPath(), "name", "b.pdf").code);
        assertEquals(0, downloadRows());
        assertTrue(source.exists());
    }

    @Test
    public void installApkWaitsForThePermissionThenInstalls() throws Exception {
        assertEquals("ARG", host.update("installApk").code);
        assertEquals("FILE", host.update("installApk", "path", "/no/such.apk").code);
        File apk = cacheFile("update.apk", new byte[]{1});
        // Answers true at once; with installs not yet allowed it opens the unknown-sources
        // settings and remembers the path.
        assertEquals(true, host.update("installApk", "path", apk.getPath()).value);
        host.screen(false);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", lastStarted().getAction());
        assertEquals(apk.getPath(), host.activity.pendingApkPath);

        host.update("installApk", "path", apk.getPath());
        // On success the install intent uses the package-archive type and a URI from the updates
        // provider, and the remembered path is cleared.
        host.screen(true);
        Intent install = lastStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("tr.com.brilatro.bulut_mobile.updates", install.getData().getAuthority());
        assertNull(host.activity.pendingApkPath);
    }
}
