/*
 * Bridges a Flutter method channel to Android file actions: opening a local file or content URI in
 * another app, copying a file into a Downloads subfolder, downloading a URL, and launching an APK
 * install. onMethodCall reads string arguments and dispatches to one public method per action, and
 * each method replies through the MethodChannel.Result it is handed. Work done on background
 * threads or inside the download receiver replies through postSuccess and postError, which post to
 * a main-looper Handler. Downloads go through the system DownloadManager with a completion
 * receiver, and fall back to a plain HTTP thread when that service is unavailable or enqueueing
 * throws. Destination names are checked with isInsideDir so a name cannot resolve outside its
 * target folder.
 */
package com.evdedex.cxpm

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uses the given Activity for contexts, the package manager and starting intents; registerWith
 * creates one instance per channel registration.
 */
class FileOpenPlugin(private val activity: Activity) : MethodCallHandler {

    /**
     * Bound to the main looper so that replies produced on worker threads reach Result on the
     * platform thread, where Flutter expects channel results.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object Registrar {
        // Must run before Dart first calls "cxpm/file", or those calls find no handler.
        fun registerWith(activity: Activity, engine: FlutterEngine) {
            MethodChannel(engine.dartExecutor.binaryMessenger, "cxpm/file")
                .setMethodCallHandler(FileOpenPlugin(activity))
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments become empty strings, which each action then handles itself: most
        // reject them with an error code, and saveLocalFile replaces an empty fileName with the
        // source file's name. Unknown method names get notImplemented.
        when (call.method) {
            "openFile" -> {
                val path = call.argument<String>("uriOrPath") ?: ""
                val mimeType = call.argument<String>("mimeType") ?: ""
                openFile(path, mimeType, result)
            }
            "saveLocalFile" -> {
                val sourcePath = call.argument<String>("path") ?: ""
                val fileName = call.argument<String>("fileName") ?: ""
                saveLocalFile(sourcePath, fileName, result)
            }
            "downloadFile" -> {
                val url = call.argument<String>("url") ?: ""
                val fileName = call.argument<String>("fileName") ?: ""
                val authToken = call.argument<String>("authToken") ?: ""
                downloadFile(url, fileName, authToken, result)
            }
            "installApk" -> {
                val path = call.argument<String>("path") ?: ""
                installApk(path, result)
            }
            else -> result.notImplemented()
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // openFile：用系统选择器打开本地文件（支持 file path 或 content uri）
    // ────────────────────────────────────────────────────────────────────────
    fun openFile(uriOrPath: String, mimeType: String, result: MethodChannel.Result) {
        if (uriOrPath.isEmpty()) {
            result.error("invalid_path", "文件地址为空", null)
            return
        }

        try {
            val context = activity.applicationContext
            // An empty mimeType defaults to PDF.
            val finalMime = mimeType.ifEmpty { "application/pdf" }

            val contentUri: Uri = if (uriOrPath.startsWith("content://")) {
                Uri.parse(uriOrPath)
            } else {
                val filePath = if (uriOrPath.startsWith("file://")) {
                    Uri.parse(uriOrPath).path ?: ""
                } else {
                    uriOrPath
                }

                if (filePath.isEmpty()) {
                    result.error("invalid_path", "文件地址无效", null)
                    return
                }

                val file = File(filePath)
                if (!file.exists()) {
                    result.error("file_not_found", "文件不存在", null)
                    return
                }

                // getUriForFile throws when the file lies outside the paths configured for this
                // authority, and that exception lands in the generic catch as open_error.
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.downloadprovider",
                    file
                )
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, finalMime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(intent, "选择打开方式").apply {
                // NEW_TASK is needed because the chooser is started from the application context,
                // which has no task of its own; the read grant is set on both intents.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(chooser)
            // true only means the chooser was shown, not that any app opened the file.
            result.success(true)
        } catch (e: ActivityNotFoundException) {
            result.error("no_app", "未找到可打开该文件的应用", null)
        } catch (e: Exception) {
            result.error("open_error", e.message ?: "打开失败", null)
        }
    }

    fun installApk(path: String, result: MethodChannel.Result) {
        if (path.isEmpty()) {
            result.error("invalid_path", "安装包地址为空", null)
            return
        }

        val filePath = if (path.startsWith("file://")) {
            Uri.parse(path).path ?: path
        } else {
            path
        }
        val file = File(filePath)
        if (!file.exists()) {
            result.error("file_not_found", "安装包不存在", null)
            return
        }

        // From Android O, installing needs the user's per-app permission. If it is missing, the
        // settings page for this package is opened and need_install_permission is returned; no
        // install starts, so the caller must call again once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            result.error("need_install_permission", "请允许安装未知来源应用", null)
            return
        }

        try {
            // Uses the same provider authority as openFile, so the APK must sit under that
            // provider's configured paths.
            val contentUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.downloadprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            result.error("install_error", e.message ?: "安装失败", null)
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // downloadFile：用系统 DownloadManager 下载，存到公共 Download 目录
    // ────────────────────────────────────────────────────────────────────────
    fun downloadFile(url: String, fileName: String, authToken: String, result: MethodChannel.Result) {
        if (url.isEmpty()) {
            result.error("invalid_url", "下载地址为空", null)
            return
        }

        val publicDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "demoapp/file"
        )
        // Rejects bad names before anything is enqueued. For example, "../x.apk" resolves outside
        // the folder, and an empty name resolves to the folder itself; both return invalid_path.
        if (!isInsideDir(publicDir, File(publicDir, fileName))) {
            result.error("invalid_path", "文件名无效", null)
            return
        }

        val context = activity.applicationContext
        try {
            // Without a DownloadManager service, the HTTP fallback runs and downloadFile returns
            // early; the reply then comes from the fallback thread.
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                ?: run {
                    // DownloadManager 不可用，降级为直接 HTTP 下载
                    downloadFallback(url, fileName, authToken, result)
                    return
                }

            val request = DownloadManager.Request(Uri.parse(url))
            if (authToken.isNotEmpty()) {
                // The token is sent verbatim as the Authorization header; no scheme prefix is
                // added.
                request.addRequestHeader("Authorization", authToken)
            }
            request.setTitle(fileName)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "demoapp/file${File.separator}$fileName"
            )
            request.allowScanningByMediaScanner()

            // The returned id is the only link between this request and its completion broadcast.
            val downloadId = dm.enqueue(request)

            // Must stay in step with the destination set in setDestinationInExternalPublicDir
            // above. It is returned to Dart when the finished download reports no local path.
            val targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath +
                File.separator + "demoapp/file" + File.separator + fileName

            // No reply is sent here; the receiver answers once the download finishes.
            registerCompletionReceiver(context, dm, downloadId, targetPath, result)
        } catch (_: Exception) {
            // Any exception while building or enqueueing the request switches to the HTTP download
            // instead of reporting an error.
            downloadFallback(url, fileName, authToken, result)
        }
    }

    /**
     * ACTION_DOWNLOAD_COMPLETE is broadcast for every download the service finishes, so the
     * receiver acts only on the matching id and then reads that download's row.
     */
    fun registerCompletionReceiver(
        context: Context,
        dm: DownloadManager,
        downloadId: Long,
        targetPath: String,
        result: MethodChannel.Result,
    ) {
        // Ensures Result is answered at most once, even if the same id is delivered again before
        // unregistering takes effect.
        var done = false

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id != downloadId) return
                if (done) return
                done = true

                // Unregisters before querying so no further broadcasts arrive; an exception here,
                // such as the receiver already being gone, is ignored.
                try { ctx.unregisterReceiver(this) } catch (_: Exception) {}

                var cursor: Cursor? = null
                try {
                    cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
                    if (cursor != null && cursor.moveToFirst()) {
                        val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        // A missing column yields -1, which is not STATUS_SUCCESSFUL, so it goes
                        // to the failure branch and appears as status=-1.
                        val status = if (statusIdx >= 0) cursor.getInt(statusIdx) else -1

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            val uri = dm.getUriForDownloadedFile(downloadId)
                            // The service stores under another name when the file exists, so its
                            // own local path is returned.
                            val localIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                            // COLUMN_LOCAL_URI holds a URI string, so only its path is kept; when
                            // it is absent, targetPath is reported instead.
                            val localPath = if (localIdx >= 0) cursor.getString(localIdx)?.let { Uri.parse(it).path } else null
                            postSuccess(result, mapOf(
                                "uri" to (uri?.toString() ?: ""),
                                "path" to (localPath ?: targetPath),
                            ))
                        } else {
                            val reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                            val reason = if (reasonIdx >= 0) cursor.getInt(reasonIdx) else -1
                            // The raw status and reason numbers are put into the message for the
                            // caller to inspect.
                            postError(result, "download_failed", "下载失败 status=$status reason=$reason")
                        }
                    } else {
                        // No row for the id, for example because the download was removed before
                        // the query ran.
                        postError(result, "download_failed", "下载状态查询失败")
                    }
                } catch (e: Exception) {
                    postError(result, "download_error", e.message ?: "下载失败")
                } finally {
                    // Runs on every branch, including the exception branch, so the cursor is
                    // always released.
                    cursor?.close()
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13 and later require an explicit export flag when registering a receiver at
        // runtime; the completion broadcast is sent by the download service, not by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
    }

    // DownloadManager 不可用时的降级方案（HttpURLConnection 在后台线程下载）
    fun downloadFallback(url: String, fileName: String, authToken: String, result: MethodChannel.Result) {
        // Starts a fresh thread for each call; downloadWithHttp posts the reply back to the main
        // thread itself.
        Thread {
            downloadWithHttp(fileName, url, result, authToken)
        }.start()
    }

    // ────────────────────────────────────────────────────────────────────────
    // saveLocalFile：拷贝本地文件到 Download 目录并刷新媒体库
    // ────────────────────────────────────────────────────────────────────────
    fun saveLocalFile(sourcePath: String, fileName: String, result: MethodChannel.Result) {
        // 支持 file:// 开头
        val srcPath = if (sourcePath.startsWith("file://")) {
            Uri.parse(sourcePath).path ?: sourcePath
        } else {
            sourcePath
        }
        val srcFile = File(srcPath)
        // Checked before any thread starts, so a missing source is reported directly on the
        // calling thread.
        if (srcPath.isEmpty() || !srcFile.exists()) {
            result.error("file_not_found", "源文件不存在", null)
            return
        }

        // For example, the source "/data/x/report.pdf" with no fileName is saved as "report.pdf".
        val finalName = fileName.ifEmpty { srcFile.name }

        // Copying and scanning run off the main thread; only the final reply is posted back.
        Thread {
            try {
                val destFile = copyToDownloads(srcFile, finalName)

                val context = activity.applicationContext
                // Registers the copy with the media store so other apps can find it. The callback
                // is null, so the reply is posted without waiting for the scan to finish.
                MediaScannerConnection.scanFile(
                    context, arrayOf(destFile.absolutePath), arrayOf(getMimeType(finalName)), null
                )

                postSuccess(result, mapOf(
                    "uri" to "",
                    "path" to destFile.absolutePath,
                ))
            } catch (e: Exception) {
                // Covers copy failures, including the invalid-name IOException thrown by
                // copyToDownloads.
                postError(result, "save_error", e.message ?: "保存失败")
            }
        }.start()
    }

    // ────────────────────────────────────────────────────────────────────────
    // 工具方法
    // ────────────────────────────────────────────────────────────────────────
    private fun downloadWithHttp(fileName: String, url: String, result: MethodChannel.Result, authToken: String) {
        var connection: HttpURLConnection? = null
        try {
            // Saves into the app-specific external Downloads folder, not the public folder used by
            // the DownloadManager path, so the name is checked again against this base.
            val destDir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "demoapp/file")
            // The result of mkdirs is not checked; a missing folder shows up as an exception when
            // the output stream is opened.
            if (!destDir.exists()) destDir.mkdirs()
            val destFile = File(destDir, fileName)
            if (!isInsideDir(destDir, destFile)) {
                throw IOException("文件名无效")
            }

            // 直接用 HttpURLConnection
            val conn = URL(url).openConnection() as HttpURLConnection
            // 30-second limits for connecting and for each read.
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            if (authToken.isNotEmpty()) {
                conn.setRequestProperty("Authorization", authToken)
            }
            // The response code is not checked; for an error status, HttpURLConnection throws when
            // inputStream is read, and that reaches the catch below.
            conn.connect()
            // Assigned only after connect() returns, so a failed connect leaves nothing for the
            // finally block to disconnect.
            connection = conn

            // Both streams are closed by use, even when the copy throws.
            conn.inputStream.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }

            postSuccess(result, mapOf("uri" to "", "path" to destFile.absolutePath))
        } catch (e: Exception) {
            postError(result, "download_error", e.message ?: "下载失败")
        } finally {
            connection?.disconnect()
        }
    }

    @Throws(IOException::class)
    fun copyToDownloads(file: File, fileName: String): File {
        // Prefers a subfolder of the public Downloads directory; if it is missing and cannot be
        // created, switches to the app-specific Downloads folder. The returned file is the one
        // actually written, so callers report its real location.
        var downloadDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "demoapp/file"
        )
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            downloadDir = File(
                activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "demoapp/file"
            )
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
        }

        val destFile = File(downloadDir, fileName)
        // The name check runs against whichever folder was chosen.
        if (!isInsideDir(downloadDir, destFile)) {
            throw IOException("文件名无效")
        }
        // A file that is already the destination is kept: opening the output would empty it first.
        if (destFile.canonicalFile == file.canonicalFile) return destFile
        // An existing file at the destination is overwritten.
        FileInputStream(file).use { input ->
            FileOutputStream(destFile).use { output ->
                input.copyTo(output)
            }
        }
        return destFile
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. Requiring the base
     * plus a separator as prefix rejects the folder itself, and stops "/dl/file2/a" from matching
     * base "/dl/file".
     */
    private fun isInsideDir(dir: File, target: File): Boolean {
        val basePath = dir.canonicalFile.path
        val targetPath = target.canonicalFile.path
        return targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Can be called from any thread; Result is then called later on the main looper.
     */
    fun postSuccess(result: MethodChannel.Result, data: Map<String, Any?>) {
        handler.post {
            result.success(data)
        }
    }

    fun postError(result: MethodChannel.Result, code: String, message: String?) {
        handler.post {
            result.error(code, message, null)
        }
    }

    fun getMimeType(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "*/*"
        }
    }
}
