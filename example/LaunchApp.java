/*
 * Runs MainActivity under Robolectric and replays a text file of channel calls against it,
 * printing each call's answer. run() first points the emulated external storage at target/sdcard
 * and launches the activity. For each line that is neither blank nor a comment, it sends a
 * DartCall, performs any downloads queued meanwhile, and waits for the answer. runQueuedDownloads
 * fetches each recorded DownloadManager request over HTTP and broadcasts its completion. It keeps
 * its place in downloadsDone across lines, so each request is handled exactly once.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;

import com.evdedex.cxpm.DartCall;
import com.evdedex.cxpm.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: launches the app as Android does, with Robolectric as its host, and plays the Dart side
 * from the calls file given as -Dcalls, one call a line: {@code <channel> <method> [JSON object]}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count of DownloadManager requests already handled. It is also the index of the next request
     * in the shadow's list, and that index is sent as the download id in its completion broadcast.
     */
    private int downloadsDone;

    @Test
    public void run() throws Exception {
        // As on a phone, the public Download folder lies under the mounted external storage.
        Path storage = new File("target/sdcard").getAbsoluteFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Set to mounted so getExternalStorageState reports MEDIA_MOUNTED for code that checks
        // storage before using it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the activity through create, start and resume, so it is fully running
        // before any call is sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The file comes from the calls system property and defaults to example/calls.txt,
        // relative to the working directory.
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The line is split into at most three parts, so spaces inside the JSON stay in it.
            // For example, cxpm/file openFile {"uriOrPath": "a b.pdf"} gives the channel, the
            // method and the whole JSON text.
            String[] parts = line.split("\\s+", 3);
            // With only a channel and a method on the line, arguments stay null, just as for a
            // call made without arguments.
            Map<String, Object> arguments = parts.length > 2 ? toMap(new JSONObject(parts[2])) : null;
            DartCall call = DartCall.send(activity, parts[0], parts[1], arguments);
            // Must come before await(), since a download call is answered only after its
            // completion broadcast, and this loop sends that broadcast itself.
            runQueuedDownloads();
            call.await();
            // answers is zero only when await gave up at its 10 s limit; otherwise DartCall's
            // toString gives the recorded answer.
            System.out.println(parts[0] + " " + parts[1] + " -> " + (call.answers == 0 ? "no answer after 10 s" : call));
        }
    }

    /**
     * Copies the top-level keys into a HashMap. JSON null becomes Java null, and nested objects or
     * arrays stay as JSONObject or JSONArray values.
     */
    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.get(key));
        }
        return map;
    }

    /** Does the system DownloadManager's part, which Robolectric only records. */
    private void runQueuedDownloads() {
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Continues from where the previous call stopped, so each request queued since then is
        // handled once, in queue order.
        for (; downloadsDone < dm.getRequestCount(); downloadsDone++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(downloadsDone));
            int status = DownloadManager.STATUS_SUCCESSFUL;
            try {
                // Any failure marks the request failed. That covers a bad URL, a refused
                // connection, an error status (which makes getInputStream throw) and a failed
                // copy.
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                for (Pair<String, String> header : request.getRequestHeaders()) {
                    connection.setRequestProperty(header.first, header.second);
                }
                // The destination URI's path is the file to write; its missing parent folders are
                // created first.
                File target = new File(request.getDestination().getPath());
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    // REPLACE_EXISTING overwrites whatever already lies at the destination.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                status = DownloadManager.STATUS_FAILED;
            }
            // The status is set before the broadcast, so a receiver that queries the request sees
            // the final state.
            request.setStatus(status);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloadsDone));
        }
    }
}
