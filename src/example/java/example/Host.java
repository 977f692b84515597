/*
 * Acts as both the Flutter side and the OS around MainActivity inside Robolectric, and turns text
 * commands into those roles. The constructor starts the cloud server, registers the content
 * providers and a camera app, and sets WorkManager to run work synchronously. It then writes the
 * login and only after that builds the activity. call sends a channel call and polls the main
 * looper until an answer comes or an OS request is pending, keeping the Answer in pending. pick,
 * permissions and screen answer the activity's newest started request and return that same Answer.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudServer;
import storage.DownloadsProvider;
import storage.FolderDocumentsProvider;
import tr.com.brilatro.bulut_mobile.MainActivity;

/**
 * The host's part, inside Robolectric: the cloud stand-in on 127.0.0.1 with the Flutter side's
 * login pointing at it, the storage stand-in and the app's file provider registered, WorkManager
 * initialized, and MainActivity running. It sends the Flutter side's calls and gives the OS's
 * answers (pickers, permission dialogs, camera and settings screens, due work).
 */
public final class Host {
    /**
     * The token given to the cloud server and written by the constructor's login.
     */
    public static final String TOKEN = "example-token";

    public final CloudServer cloud = new CloudServer(TOKEN);
    public final Application app = RuntimeEnvironment.getApplication();
    public final MainActivity activity;
    /**
     * The Answer of the latest call, which pick, permissions and screen return after delivering
     * the OS's result.
     */
    private Answer pending;

    public Host() throws Exception {
        cloud.start(0);
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.info());
        Robolectric.buildContentProvider(FileProvider.class).create();
        Robolectric.buildContentProvider(DownloadsProvider.class).create(DownloadsProvider.info());
        // The phone has a camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for the capture action, so the package manager resolves that
        // intent instead of finding nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        // With the synchronous executor a worker runs inside TestDriver's calls, so work() can
        // read the resulting state right after each call.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The login is written before the activity is built, so it is already in the preferences
        // when the activity starts.
        login(TOKEN);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // The Flutter side's login, kept in its shared preferences.
    public void login(String token) {
        // commit rather than apply writes synchronously, so the values are stored before login
        // returns.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.server", cloud.url())
                .putString("flutter.token", token)
                .putString("flutter.sync_account_scope", "example-account")
                .commit();
    }

    public Answer sync(String method, Object... arguments) throws InterruptedException {
        return call(activity.syncChannel, method, arguments);
    }

    public Answer update(String method, Object... arguments) throws InterruptedException {
        return call(activity.updateChannel, method, arguments);
    }

    // Sends a call with its arguments as key, value pairs; a media task is waited for.
    public Answer call(String channel, String method, Object... arguments) throws InterruptedException {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments come as key, value pairs; the i + 1 < length test drops a trailing key with no
        // value, so ("a", 1, "b") gives {a=1}.
        for (int i = 0; i + 1 < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        Answer answer = Answer.call(activity, channel, method, map);
        // Polls for at most 10 seconds. Each round runs the main looper's queued tasks, where
        // replies posted to the UI thread arrive, then sleeps 5 ms. It stops early when the Answer
        // is one of the activity's OS callbacks, since only a later pick, permissions or screen
        // call will answer it. After a timeout the Answer is returned unanswered.
        long until = System.currentTimeMillis() + 10000;
        while (!answer.answered && !waitsOnOs(answer) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        pending = answer;
        return answer;
    }

    /**
     * Compares by identity with the activity's three callback fields; a match means the call now
     * waits for an activity result.
     */
    private boolean waitsOnOs(Answer answer) {
        return answer == activity.pickCallback || answer == activity.permissionCallback || answer == activity.recordCallback;
    }

    // The folder picker answers with the tree of a local folder.
    public Answer pick(File folder) {
        // Answers the newest request started for a result with RESULT_OK and the folder's tree
        // URI, as the document tree picker would.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUri(folder)));
        return pending;
    }

    // The permission dialog answers the request, as the OS hands its answer to the activity.
    public Answer permissions(boolean grant) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // One result per requested name: 0 is PackageManager.PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        Arrays.fill(results, grant ? 0 : -1);
        // The shadow's permission state is set too, so later permission checks agree with the
        // answer just delivered.
        if (grant) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return pending;
    }

    // The camera or the settings screen returns: with ok the camera writes a small photo into the
    // file it was given, and the settings screen grants the install permission.
    public Answer screen(boolean ok) throws Exception {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only an accepted capture writes a photo: a 40x30 JPEG is compressed into the URI the app
        // passed as the output extra. It is opened through the content resolver, so a file
        // provider URI works.
        if ("android.media.action.IMAGE_CAPTURE".equals(request.getAction()) && ok) {
            try (OutputStream out = app.getContentResolver().openOutputStream((Uri) request.getParcelableExtra("output"))) {
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        if ("android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(request.getAction())) {
            // ok decides whether package installs may be requested, so cancel sets it to false.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(ok);
        }
        // Neither screen returns result data; only the result code tells ok from cancel.
        shadowOf(activity).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return pending;
    }

    // The recorder's output: the sound it has written into the file up to the stop.
    public static void recorded(File file) throws java.io.IOException {
        // Overwrites the whole file with the same eight bytes each time.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
    }

    // Runs each work item that is due once, the periodic trigger included; a line per outcome.
    public List<String> work() throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Ids already run in this call. A periodic item is ENQUEUED again after its run, and
        // without this set it would be picked again on every round.
        Set<UUID> ran = new HashSet<>();
        List<String> outcomes = new ArrayList<>();
        while (true) {
            WorkInfo next = null;
            // Queried again on each round, so work queued by a run that just finished, such as the
            // sync run a periodic trigger queues, is found and run in a later round.
            for (WorkInfo info : workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                if (ran.add(info.getId())) {
                    next = info;
                    break;
                }
            }
            if (next == null) {
                return outcomes;
            }
            // The label comes from periodicity, and a tag starting with brilatro-folder-upload-
            // overrides it.
            String kind = next.getPeriodicityInfo() != null ? "periodic sync trigger" : "sync run";
            for (String tag : next.getTags()) {
                if (tag.startsWith("brilatro-folder-upload-")) {
                    kind = "folder upload";
                }
            }
            // A periodic item also needs its period delay marked as met before the constraint call
            // lets it run.
            if (next.getPeriodicityInfo() != null) {
                driver.setPeriodDelayMet(next.getId());
            }
            driver.setAllConstraintsMet(next.getId());
            // The state is read after the synchronous run: for example SUCCEEDED for a one-time
            // run, or ENQUEUED again for a periodic one.
            outcomes.add(kind + ": " + workManager.getWorkInfoById(next.getId()).get().getState());
        }
    }

    public String command(String line) throws Exception {
        // Splits into at most three parts, so the last part keeps its spaces: sync
        // pickUploadFolder {"parentId": "x"} gives sync, pickUploadFolder and the JSON text. A
        // sync, update, pick or remote line with no second word throws at parts[1].
        String[] parts = line.trim().split(" ", 3);
        switch (parts[0]) {
            case "sync":
            case "update": {
                List<Object> arguments = new ArrayList<>();
                JSONObject json = new JSONObject(parts.length > 2 ? parts[2] : "{}");
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    arguments.add(key);
                    // JSON null becomes Java null, since json.get would give JSONObject.NULL
                    // instead.
                    arguments.add(json.isNull(key) ? null : json.get(key));
                }
                // Before stopAudioNote is sent, the capture file gets the recorded bytes, as they
                // would be by the time recording stops.
                if (parts[1].equals("stopAudioNote") && activity.captureFile != null) {
                    recorded(activity.captureFile);
                }
                return describe(call(parts[0].equals("sync") ? activity.syncChannel : activity.updateChannel, parts[1], arguments.toArray()));
            }
            case "pick":
                return describe(pick(new File(parts[1])));
            case "grant":
            case "deny":
                return describe(permissions(parts[0].equals("grant")));
            case "ok":
            case "cancel":
                return describe(screen(parts[0].equals("ok")));
            case "work":
                // Runs the due work, then asks for syncStatus so the output ends with the status
                // line.
                return String.join("\n", work()) + "\nstatus: " + sync("syncStatus").value;
            case "remote":
                if (parts[1].equals("ls")) {
                    return cloud.tree().trim();
                }
                if (parts[1].equals("put")) {
                    // For remote put path text, the text may hold spaces or be left out, which
                    // gives an empty file.
                    String[] file = parts[2].split(" ", 2);
                    cloud.put(file[0], (file.length > 1 ? file[1] : "").getBytes(StandardCharsets.UTF_8));
                    return "ok";
                }
                if (parts[1].equals("rm")) {
                    cloud.remove(parts[2]);
                    return "ok";
                }
                if (parts[1].equals("share")) {
                    cloud.share(parts[2]);
                    return "ok";
                }
                return "unknown remote command";
            default:
                return "unknown command";
        }
    }

    /**
     * Checks in order: no answer yet, not implemented, error, bytes, then any other value; only a
     * and b set code or notImplemented.
     */
    private static String describe(Answer answer) {
        if (!answer.answered) {
            return "waiting for the OS";
        }
        if (answer.notImplemented) {
            return "not implemented";
        }
        if (answer.code != null) {
            return "error " + answer.code + " " + answer.message;
        }
        if (answer.value instanceof byte[]) {
            // Bytes: their length and, for an image, its type and size.
            byte[] bytes = (byte[]) answer.value;
            // inJustDecodeBounds reads only the header, filling width, height and mime type
            // without decoding pixels. Bytes that are not an image leave outWidth not positive, so
            // only the length is printed.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            return "ok " + bytes.length + " bytes" + (bounds.outWidth > 0
                    ? ", " + bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight : "");
        }
        return "ok " + answer.value;
    }
}
