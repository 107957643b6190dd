/*
 * Exercises the cxpm/file channel through DartCall. It covers opening files through a chooser with
 * content URIs, copying local files into the public Download/demoapp/file folder, downloading
 * through DownloadManager or plain HTTP, and starting the APK installer. setUp points external
 * storage at the parent of the public Download folder, clears FileProvider's cache and launches a
 * fresh MainActivity. Each answer is compared in DartCall's text form, for example "success true"
 * or "error code message".
 */
package com.evdedex.cxpm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileOpenPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File publicDir;
    private MainActivity activity;

    @Before
    public void setUp() {
        // As on a phone, the public Download folder lies under the external storage.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // FileProvider caches its roots, while each test has new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Files that should be shared through the public_downloads content root are written here.
        publicDir = new File(downloads, "demoapp/file");
        activity = MainActivityTest.launch().get();
    }

    /**
     * Sends on cxpm/file, waits up to 10 s and returns the answer text.
     */
    private String call(String method, Map<String, ?> arguments) throws InterruptedException {
        return DartCall.send(activity, "cxpm/file", method, arguments).await().toString();
    }

    /**
     * Creates missing folders and writes the bytes of "cxpm", so every written file is non-empty
     * and its contents can be compared.
     */
    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), "cxpm".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void openFileShowsTheChooserForPathsAndUris() throws Exception {
        File file = write(publicDir, "a.pdf");
        Uri expected = Uri.parse("content://com.evdedex.cxpm.downloadprovider/public_downloads/a.pdf");
        for (String given : new String[]{file.getPath(), "file://" + file.getPath(), expected.toString()}) {
            assertEquals("success true", call("openFile", Map.of("uriOrPath", given)));
            // openFile starts a chooser; the view intent it wraps is read from EXTRA_INTENT.
            Intent chooser = shadowOf(app).getNextStartedActivity();
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(expected, view.getData());
            // With no mimeType argument, the type comes from the .pdf extension.
            assertEquals("application/pdf", view.getType());
        }
        File cached = write(app.getCacheDir(), "b.png");
        // A file in the app's cache folder is accepted too, here with an explicit mimeType.
        assertEquals("success true", call("openFile", Map.of("uriOrPath", cached.getPath(), "mimeType", "image/png")));
    }

    @Test
    public void openFileErrors() throws Exception {
        assertEquals("error invalid_path 文件地址为空", call("openFile", Map.of("uriOrPath", "")));
        assertEquals("error invalid_path 文件地址无效", call("openFile", Map.of("uriOrPath", "file://")));
        assertEquals("error file_not_found 文件不存在", call("openFile", Map.of("uriOrPath", publicDir + "/none.pdf")));
        File outside = write(Environment.getExternalStorageDirectory(), "c.pdf");
        // A file at the storage root, outside the shared folder, is refused with open_error and a
        // message.
        assertTrue(call("openFile", Map.of("uriOrPath", outside.getPath())).startsWith("error open_error "));

        // With activity checking on, starting an intent that nothing resolves throws, and the
        // plugin reports this as no_app.
        shadowOf(app).checkActivities(true);
        assertEquals("error no_app 未找到可打开该文件的应用",
            call("openFile", Map.of("uriOrPath", write(publicDir, "d.pdf").getPath())));
    }

    @Test
    public void saveLocalFileCopiesIntoTheDownloadFolder() throws Exception {
        File source = write(app.getFilesDir(), "report.pdf");
        File saved = new File(publicDir, "copy.pdf");
        // The answer map carries an empty uri and the saved path. The copy matches the source byte
        // for byte and is handed to the media scanner.
        assertEquals("success {uri=, path=" + saved + "}", call("saveLocalFile", Map.of("path", source.getPath(), "fileName", "copy.pdf")));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        // Saving a file that already lies in the folder, under its own name, keeps its bytes.
        assertEquals("success {uri=, path=" + saved + "}", call("saveLocalFile", Map.of("path", saved.getPath(), "fileName", "")));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));

        assertEquals("error file_not_found 源文件不存在", call("saveLocalFile", Map.of("path", "", "fileName", "x.pdf")));
        // A file name containing ../ is refused, so nothing is written outside the folder.
        assertEquals("error save_error 文件名无效", call("saveLocalFile", Map.of("path", source.getPath(), "fileName", "../x.pdf")));
    }

    @Test
    public void downloadFileQueuesWithDownloadManagerAndAnswersOnce() throws Exception {
        // The shadow only records enqueued requests, so this test sets their statuses and sends
        // the completion broadcasts itself.
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // f.pdf already exists, so the stored name may differ from the requested one.
        write(publicDir, "f.pdf");
        // Both calls are queued before either completes; their ids 0 and 1 follow queue order.
        DartCall done = DartCall.send(activity, "cxpm/file", "downloadFile",
            Map.of("url", "http://127.0.0.1:1/f.pdf", "fileName", "f.pdf", "authToken", "Bearer t"));
        DartCall failed = DartCall.send(activity, "cxpm/file", "downloadFile",
            Map.of("url", "http://127.0.0.1:1/g.pdf", "fileName", "g.pdf"));
        DownloadManager.Request request = dm.getRequest(0);
        // The authToken argument becomes an Authorization header on the request.
        assertEquals(List.of(Pair.create("Authorization", "Bearer t")), shadowOf(request).getRequestHeaders());
        assertEquals("f.pdf", shadowOf(request).getTitle());
        File target = new File(publicDir, "f.pdf");
        // The requested destination is the public folder with the given name.
        assertEquals(Uri.fromFile(target), shadowOf(request).getDestination());

        // As the download service does, it stores the download under another name, since f.pdf exists.
        File stored = new File(publicDir, "f-1.pdf");
        request.setDestinationUri(Uri.fromFile(stored));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(dm.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        for (long id = 0; id < 2; id++) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // The answer reports the destination the request holds at completion, f-1.pdf, not the
        // requested name.
        assertTrue(done.await().toString().matches("success \\{uri=.+, path=" + stored + "}"));
        // A failed request is reported with its status (16 is DownloadManager.STATUS_FAILED) and
        // reason 0.
        assertEquals("error download_failed 下载失败 status=16 reason=0", failed.await().toString());
        // A repeated completion broadcast for id 0 must not answer the call again, so answers
        // stays 1.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        done.await();
        assertEquals(1, done.answers);
    }

    @Test
    public void downloadFileFallsBackToHttpWithoutDownloadManager() throws Exception {
        // Without the download service, downloadFile falls back to its own HTTP download.
        shadowOf(app).setSystemService(Context.DOWNLOAD_SERVICE, null);
        byte[] body = "pdf-bytes".getBytes(StandardCharsets.UTF_8);
        try (LocalServer server = new LocalServer(body)) {
            // On this path the file goes to the app's external files Download folder, under
            // demoapp/file.
            File target = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "demoapp/file/h.pdf");
            assertEquals("success {uri=, path=" + target + "}",
                call("downloadFile", Map.of("url", server.url("/file"), "fileName", "h.pdf", "authToken", "Bearer t")));
            assertEquals("Bearer t", server.authorization);
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
            // LocalServer answers 404 for /none, which is reported as download_error.
            assertTrue(call("downloadFile", Map.of("url", server.url("/none"), "fileName", "i.pdf")).startsWith("error download_error "));
        }
        assertEquals("error invalid_url 下载地址为空", call("downloadFile", Map.of("url", "", "fileName", "h.pdf")));
        // The bad name is reported as invalid_path even though the URL points at an unreachable
        // port.
        assertEquals("error invalid_path 文件名无效", call("downloadFile", Map.of("url", "http://127.0.0.1:1/x", "fileName", "../h.pdf")));
    }

    @Test
    public void installApkNeedsTheGrantThenStartsTheInstaller() throws Exception {
        File apk = write(publicDir, "app.apk");
        // Without permission to install packages, the call fails and opens the unknown-sources
        // settings for this package.
        assertEquals("error need_install_permission 请允许安装未知来源应用", call("installApk", Map.of("path", apk.getPath())));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.evdedex.cxpm"), settings.getData());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("success true", call("installApk", Map.of("path", "file://" + apk.getPath())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.evdedex.cxpm.downloadprovider/public_downloads/app.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        assertEquals("error invalid_path 安装包地址为空", call("installApk", Map.of("path", "")));
        assertEquals("error file_not_found 安装包不存在", call("installApk", Map.of("path", publicDir + "/none.apk")));
        File outside = write(Environment.getExternalStorageDirectory(), "other.apk");
        // An APK outside the shared folder fails with install_error.
        assertTrue(call("installApk", Map.of("path", outside.getPath())).startsWith("error install_error "));
    }
}
