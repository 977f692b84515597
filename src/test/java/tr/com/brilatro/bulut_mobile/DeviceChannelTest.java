/*
 * Robolectric tests for the device channel, each run through the Host that Hosted builds fresh for
 * every test. They cover audio notes, photo capture, media and notification permission requests,
 * and reads of locally synced photos by remote id. Permissions start denied and are granted with
 * grantPermissions before the call that needs them, so the order of steps inside a test matters.
 * Camera calls return an Answer that stays pending until host.screen delivers the result. The
 * photo helpers write real JPEG files and record them in SyncDatabase so the channel can find them
 * by id.
 */
package tr.com.brilatro.bulut_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import app.sync.SyncDatabase;
import app.sync.SyncHelper;
import example.Answer;
import example.Host;
import storage.FolderDocumentsProvider;

public class DeviceChannelTest extends Hosted {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String MICROPHONE = "android.permission.RECORD_AUDIO";

    /**
     * Fresh per test under the TemporaryFolder rule; synced() writes photos here and records URIs
     * under this folder's tree.
     */
    private File folder;

    @Before
    public void start() throws Exception {
        folder = temp.newFolder("Kamera");
    }

    // A JPEG whose left third is red, middle third green and right third blue.
    private static byte[] stripes(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            paint.setColor(colors[i]);
            // Float division keeps stripe edges exact when width is not a multiple of 3; for width
            // 300 green spans x 100 to 200, which the thumbnail test relies on.
            canvas.drawRect(width * i / 3f, 0, width * (i + 1) / 3f, height, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so colours near stripe edges shift a little and the colour checks use
        // thresholds rather than exact values.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    // A local photo that a sync recorded under the remote id.
    private String synced(long id, String name, byte[] content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content);
        // The document id is the file's absolute path under the folder's tree; deleting the file
        // later makes this URI unreadable.
        String uri = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri(folder),
                file.getAbsolutePath()).toString();
        // Recorded under the current account's storage scope with the remote id, a remote path
        // below Mobil/Kamera, the byte length and the modification time.
        new SyncDatabase(host.app).insertSyncFile(SyncHelper.loadAccountSnapshot(host.app).storageScope,
                uri, id, "Mobil/Kamera/" + name, content.length, file.lastModified(), "sha", 1);
        return uri;
    }

    /**
     * Casts an Answer value to JPEG bytes; undecodable bytes give a null Bitmap, so the size
     * asserts after it fail.
     */
    private static Bitmap decode(Object jpeg) {
        byte[] bytes = (byte[]) jpeg;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void audioNoteIsRecordedIntoACacheFile() throws Exception {
        // Without the microphone permission the answer is PERMISSION; once granted, start answers
        // true, and a second start while recording answers RECORDING.
        assertEquals("PERMISSION", host.sync("startAudioNote").code);
        shadowOf(host.app).grantPermissions(MICROPHONE);
        assertEquals(true, host.sync("startAudioNote").value);
        assertEquals("RECORDING", host.sync("startAudioNote").code);
        File recording = host.activity.captureFile;
        Host.recorded(recording);

        // Stop answers the same cache file's path, which must now hold data; a further stop
        // answers RECORDING.
        assertEquals(recording.getAbsolutePath(), host.sync("stopAudioNote").value);
        assertTrue(recording.length() > 0);
        assertEquals("RECORDING", host.sync("stopAudioNote").code);
    }

    @Test
    public void recordingThatStaysEmptyAnswersTheAudioError() throws Exception {
        shadowOf(host.app).grantPermissions(MICROPHONE);
        host.sync("startAudioNote");
        // Nothing wrote to the capture file, so stop answers AUDIO and the recorder is still
        // released.
        assertEquals("AUDIO", host.sync("stopAudioNote").code);
        assertNull(host.activity.recorder);
    }

    @Test
    public void capturePhotoAnswersThePhotoTheCameraWrote() throws Exception {
        assertEquals("PERMISSION", host.sync("capturePhoto").code);
        shadowOf(host.app).grantPermissions(CAMERA);
        Answer photo = host.sync("capturePhoto");
        // The camera screen is open, so the Answer stays pending until host.screen(true) returns a
        // success result.
        assertFalse(photo.answered);
        host.screen(true);
        File file = new File((String) photo.value);
        // The answered value is a file path whose image decodes at 40 pixels wide.
        assertEquals(40, BitmapFactory.decodeFile(file.getAbsolutePath()).getWidth());
    }

    @Test
    public void cancelledOrEmptyCameraResultAnswersNullAndDeletesTheFile() throws Exception {
        shadowOf(host.app).grantPermissions(CAMERA);
        Answer cancelled = host.sync("capturePhoto");
        File first = host.activity.recordingFile;
        host.screen(false);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);

        Answer empty = host.sync("capturePhoto");
        File second = host.activity.recordingFile;
        // The camera reports success but leaves a zero-byte file; this must answer null like a
        // cancellation.
        Files.write(second.toPath(), new byte[0]);
        Intent request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(empty.answered);
        assertNull(empty.value);
        // Both capture files are deleted and the reference cleared, so no empty photos are left
        // behind.
        assertFalse(first.exists() || second.exists());
        assertNull(host.activity.recordingFile);
    }

    @Test
    public void capturePhotoWithoutACameraAppAnswersTheCameraError() throws Exception {
        shadowOf(host.app).grantPermissions(CAMERA);
        // With no activity resolving IMAGE_CAPTURE, the call answers CAMERA instead of starting an
        // intent.
        shadowOf(host.app.getPackageManager()).removeResolveInfosForIntent(
                new Intent("android.media.action.IMAGE_CAPTURE"), "com.example.camera");
        assertEquals("CAMERA", host.sync("capturePhoto").code);
    }

    @Test
    public void mediaPermissionsAreAnsweredByTheDialog() throws Exception {
        Answer denied = host.sync("requestMediaPermissions");
        // A denied dialog answers false; once granted, a new request answers true at once.
        host.permissions(false);
        assertEquals(false, denied.value);

        Answer granted = host.sync("requestMediaPermissions");
        host.permissions(true);
        assertEquals(true, granted.value);
        assertEquals(true, host.sync("requestMediaPermissions").value);
    }

    @Test
    public void mediaPermissionsNeedBothCameraAndMicrophone() throws Exception {
        shadowOf(host.app).grantPermissions(CAMERA);
        Answer answer = host.sync("requestMediaPermissions");
        // Only missing permissions are requested, so the already granted CAMERA is left out.
        String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
        assertFalse(java.util.Arrays.asList(asked).contains(CAMERA));
        // The dialog answers granted, but the microphone is still not granted.
        host.activity.onRequestPermissionsResult(host.activity.cameraPermissionRequestCode, asked, new int[asked.length]);
        // The answer follows the permissions actually held, not the result array, so the missing
        // microphone makes it false.
        assertEquals(false, answer.value);
    }

    @Test
    public void notificationPermissionIsAnsweredByTheDialog() throws Exception {
        Answer denied = host.sync("requestNotificationPermission");
        host.permissions(false);
        assertEquals(false, denied.value);
        Answer granted = host.sync("requestNotificationPermission");
        host.permissions(true);
        assertEquals(true, granted.value);
        assertEquals(true, host.sync("requestNotificationPermission").value);
    }

    @Test
    public void localUriAnswersTheRecordedUriWhileItCanBeRead() throws Exception {
        String uri = synced(7, "a.jpg", stripes(30, 10));
        // Only the recorded id answers a URI; unknown id 8 or no id at all answers null rather
        // than an error.
        assertEquals(uri, host.sync("localUri", "id", 7).value);
        assertNull(host.sync("localUri", "id", 8).value);
        assertNull(host.sync("localUri").value);
        // With the file gone the record alone is not enough, and id 7 answers null.
        new File(folder, "a.jpg").delete();
        assertNull(host.sync("localUri", "id", 7).value);
    }

    @Test
    public void thumbnailIsTheCentredSquareAt100Pixels() throws Exception {
        // For 300x100 the centred 100x100 square covers columns 100 to 199, all green, so even
        // pixel x 2 is green; scaling the whole image down would put red there.
        synced(7, "a.jpg", stripes(300, 100));
        Bitmap thumbnail = decode(host.sync("localThumbnail", "id", 7, "mime", "image/jpeg").value);
        assertEquals(100, thumbnail.getWidth());
        assertEquals(100, thumbnail.getHeight());
        int centre = thumbnail.getPixel(50, 50);
        int edge = thumbnail.getPixel(2, 50);
        assertTrue(Color.green(centre) > 200 && Color.red(centre) < 60);
        assertTrue(Color.green(edge) > 200 && Color.red(edge) < 60);
        assertNull(host.sync("localThumbnail", "id", 8, "mime", "image/jpeg").value);
    }

    @Test
    public void imageKeepsItsLongerEdgeAt2048WithoutEnlarging() throws Exception {
        // 4000x1000 scales by 2048/4000 = 0.512, giving 2048x512 with the aspect ratio kept.
        synced(7, "wide.jpg", stripes(4000, 1000));
        Bitmap wide = decode(host.sync("localImage", "id", 7).value);
        assertEquals(2048, wide.getWidth());
        assertEquals(512, wide.getHeight());

        // 300x100 is under the limit and comes back at its own size.
        synced(8, "small.jpg", stripes(300, 100));
        Bitmap small = decode(host.sync("localImage", "id", 8).value);
        assertEquals(300, small.getWidth());
        assertEquals(100, small.getHeight());
    }

    @Test
    public void originalPathIsACopyInThePreviewCache() throws Exception {
        byte[] photo = stripes(30, 10);
        synced(7, "a.jpg", photo);
        String path = (String) host.sync("localOriginalPath", "id", 7).value;
        // The copy sits in a cache subfolder and keeps the original bytes exactly.
        assertTrue(path.startsWith(new File(host.app.getCacheDir(), "examplecorp-original-previews").getPath()));
        assertArrayEquals(photo, Files.readAllBytes(new File(path).toPath()));
        // A second call answers the same path, so the copy is reused; unknown id 99 answers null.
        assertEquals(path, host.sync("localOriginalPath", "id", 7).value);
        assertNull(host.sync("localOriginalPath", "id", 99).value);
    }

    @Test
    public void previewCacheKeepsThreeSourcesAndDropsTemporaryFiles() throws Exception {
        File cache = new File(host.app.getCacheDir(), "examplecorp-original-previews");
        cache.mkdirs();
        File leftover = new File(cache, "old-1.tmp");
        Files.write(leftover.toPath(), new byte[]{1});
        // After four different photos only three files remain, all ending in .source, so one copy
        // is evicted and the stray .tmp file is gone.
        for (int id = 1; id <= 4; id++) {
            synced(id, id + ".jpg", stripes(30, 10 + id));
            host.sync("localOriginalPath", "id", id);
        }
        String[] kept = cache.list();
        assertEquals(3, kept.length);
        for (String name : kept) {
            assertTrue(name.endsWith(".source"));
        }
    }
}
