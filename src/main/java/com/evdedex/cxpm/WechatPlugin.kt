/*
 * Connects a Flutter MethodChannel named cxpm/wechat to the WeChat open SDK. attachToEngine
 * installs a handler, and its onMethodCall routes calls to registration, webpage sharing, mini
 * program launch and payment. Registration stores the IWXAPI in a companion field that every
 * instance shares. Sharing, launching and paying read that field and answer not_registered while
 * it is empty. Sharing downloads an optional thumbnail on a background thread, then hands control
 * back to the main looper through handler to build and send the request.
 */
package com.evdedex.cxpm

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class WechatPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {

    /**
     * Holds the last registered id, which pay uses when its call carries no appId.
     */
    private var appId = "YOUR_WECHAT_APP_ID"
    private val handler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // isWXAppInstalled answers false while no API object is stored, and unknown method names
        // get notImplemented.
        when (call.method) {
            "registerApp" -> registerApp(call, result)
            "shareWebpage" -> shareWebpage(call, result)
            "isWXAppInstalled" -> result.success(api?.isWXAppInstalled ?: false)
            "launchMiniProgram" -> launchMiniProgram(call, result)
            "pay" -> pay(call, result)
            else -> result.notImplemented()
        }
    }

    fun registerApp(call: MethodCall, result: MethodChannel.Result) {
        try {
            val id = call.argument<String>("appId") ?: ""
            // A missing or empty appId argument falls back to the built-in default instead of
            // failing.
            appId = id.takeIf { it.isNotEmpty() } ?: "YOUR_WECHAT_APP_ID"
            val wxApi = WXAPIFactory.createWXAPI(activity.applicationContext, appId, true)
            val registered = wxApi.registerApp(appId)
            // The API object is stored even when registerApp returns false, and that boolean is
            // passed back to Dart.
            api = wxApi
            result.success(registered)
        } catch (e: Exception) {
            result.error("register_error", e.message, null)
        }
    }

    fun shareWebpage(call: MethodCall, result: MethodChannel.Result) {
        // Reads the shared field once, so the background thread works with this same instance even
        // if storeApi replaces it later.
        val wxApi = api
        if (wxApi == null) {
            result.error("not_registered", "微信未注册", null)
            return
        }

        val webpageUrl = call.argument<String>("webpageUrl") ?: ""
        val title = call.argument<String>("title") ?: ""
        val description = call.argument<String>("description") ?: ""
        val thumbUrl = call.argument<String>("thumbImageUrl")
        val authToken = call.argument<String>("authToken")
        // Value 1 selects the timeline and any other value selects the chat session, as mapped in
        // sendWebpage.
        val scene = call.argument<Int>("scene") ?: 0

        // The download runs off the main thread. If it fails, the call ends with
        // thumb_download_failed and nothing is shared; with no thumbUrl the page is shared without
        // an image.
        Thread {
            var bmp: Bitmap? = null
            if (!thumbUrl.isNullOrEmpty()) {
                bmp = downloadBitmap(thumbUrl, authToken)
                if (bmp == null) {
                    postError(result, "thumb_download_failed", "分享图片下载失败")
                    return@Thread
                }
            }
            // The SDK call and result.success run on the main looper.
            handler.post { sendWebpage(wxApi, webpageUrl, title, description, bmp, scene, result) }
        }.start()
    }

    fun sendWebpage(
        wxApi: IWXAPI,
        webpageUrl: String,
        title: String,
        description: String,
        thumb: Bitmap?,
        scene: Int,
        result: MethodChannel.Result
    ) {
        try {
            val webpage = WXWebpageObject().apply { this.webpageUrl = webpageUrl }
            val msg = WXMediaMessage(webpage).apply {
                this.title = title
                this.description = description
                if (thumb != null) {
                    // Forces 150x150 regardless of aspect ratio. createScaledBitmap may return the
                    // same instance when the size already matches, so the source is recycled only
                    // when a new bitmap was made.
                    val scaled = Bitmap.createScaledBitmap(thumb, 150, 150, true)
                    thumbData = compressJpeg(scaled, true)
                    if (scaled !== thumb) {
                        thumb.recycle()
                    }
                }
            }
            val req = SendMessageToWX.Req().apply {
                // Appending the current milliseconds gives each request its own transaction
                // string.
                transaction = "web_page" + System.currentTimeMillis()
                message = msg
                this.scene = if (scene == 1) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
            }
            result.success(wxApi.sendReq(req))
        } catch (e: Exception) {
            result.error("share_error", e.message ?: "分享失败", null)
        }
    }

    fun launchMiniProgram(call: MethodCall, result: MethodChannel.Result) {
        val wxApi = api
        if (wxApi == null) {
            result.error("not_registered", "微信未注册", null)
            return
        }
        try {
            val req = WXLaunchMiniProgram.Req().apply {
                userName = call.argument<String>("userName") ?: ""
                val path = call.argument<String>("path")
                if (!path.isNullOrEmpty()) this.path = path
                // miniprogramType defaults to 2 when the argument is absent.
                miniprogramType = call.argument<Int>("miniprogramType") ?: 2
            }
            result.success(wxApi.sendReq(req))
        } catch (e: Exception) {
            result.error("launch_mini_error", e.message, null)
        }
    }

    fun pay(call: MethodCall, result: MethodChannel.Result) {
        val wxApi = api
        if (wxApi == null) {
            result.error("not_registered", "微信未注册", null)
            return
        }
        try {
            val req = PayReq().apply {
                this.appId = call.argument<String>("appId") ?: this@WechatPlugin.appId // 优先使用传入的，否则使用注册的 appId
                partnerId = call.argument<String>("partnerId")
                prepayId = call.argument<String>("prepayId")
                nonceStr = call.argument<String>("nonceStr")
                timeStamp = call.argument<String>("timeStamp")
                // packageValue defaults to Sign=WXPay, while the other fields stay null when
                // absent and reach the SDK unchanged.
                packageValue = call.argument<String>("packageValue") ?: "Sign=WXPay"
                sign = call.argument<String>("sign")
            }
            result.success(wxApi.sendReq(req))
        } catch (e: Exception) {
            result.error("pay_error", e.message, null)
        }
    }

    /**
     * Lets the download thread answer with an error on the main looper.
     */
    private fun postError(result: MethodChannel.Result, error: String?, message: String?) {
        handler.post { result.error(error, message, null) }
    }

    companion object {
        /**
         * Volatile so that a value written by registerApp or storeApi on one thread is seen by
         * reads on other threads.
         */
        @Volatile
        private var api: IWXAPI? = null

        /**
         * Returns the stored API object when one exists; otherwise it creates, registers and
         * stores a new one under the given appId.
         */
        fun getOrCreateApi(activity: Activity, appId: String = "YOUR_WECHAT_APP_ID"): IWXAPI {
            val existing = currentApi()
            if (existing != null) {
                return existing
            }
            val wxApi = WXAPIFactory.createWXAPI(activity.applicationContext, appId, true)
            wxApi.registerApp(appId)
            storeApi(wxApi)
            return wxApi
        }

        fun currentApi(): IWXAPI? = api

        /**
         * Each call builds a new handler bound to this activity, while the API object stays shared
         * through the companion.
         */
        fun attachToEngine(activity: Activity, engine: FlutterEngine) {
            val channel = MethodChannel(
                engine.dartExecutor.binaryMessenger,
                "cxpm/wechat"
            )
            channel.setMethodCallHandler(WechatPlugin(activity))
        }

        // Lowers the JPEG quality step by step until the data fits into 32 KB
        private fun compressJpeg(bitmap: Bitmap, recycle: Boolean): ByteArray {
            val stream = ByteArrayOutputStream()
            var quality = 100
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            // Quality starts at 100 and drops by 10 on each pass while the output exceeds 32768
            // bytes, giving at most ten encodings. Output still above the limit at quality 10 is
            // returned as is.
            while (stream.toByteArray().size > 32768 && quality > 10) {
                stream.reset()
                quality -= 10
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            }
            // When recycle is true, the caller must not touch bitmap afterwards.
            if (recycle) {
                bitmap.recycle()
            }
            return stream.toByteArray().also { stream.close() }
        }

        /**
         * Doubles sampleSize while both dimensions divided by it exceed target, so the result is a
         * power of two. For example, 1200x900 with target 300 steps 1, 2, 4 and stops at 4, since
         * 1200/4 is not above 300. Non-positive inputs return 1.
         */
        fun calculateSampleSize(width: Int, height: Int, target: Int): Int {
            var sampleSize = 1
            if (width > 0 && height > 0 && target > 0) {
                while (width / sampleSize > target && height / sampleSize > target) {
                    sampleSize *= 2
                }
            }
            return sampleSize
        }

        fun storeApi(wxApi: IWXAPI?) {
            api = wxApi
        }

        /**
         * Reads the whole body into memory, decodes only the bounds, then decodes again with a
         * sample size aimed at about 300 pixels. It returns null on an empty body, on any
         * Exception, or when the bytes cannot be decoded. Other Throwables are rethrown after
         * disconnecting.
         */
        private fun downloadBitmap(url: String?, authToken: String?): Bitmap? {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 30000
                conn.readTimeout = 30000
                conn.doInput = true
                if (!authToken.isNullOrEmpty()) {
                    // The token is sent as the raw Authorization header value, with no scheme
                    // prefix added.
                    conn.setRequestProperty("Authorization", authToken)
                }
                conn.connect()

                val bytes = conn.inputStream.use { it.readBytes() }

                if (bytes.isEmpty()) {
                    conn.disconnect()
                    return null
                }

                // Decode with inSampleSize to save memory
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

                options.apply {
                    // If decoding the bounds failed, outWidth and outHeight are negative and
                    // calculateSampleSize returns 1.
                    inSampleSize = calculateSampleSize(outWidth, outHeight, 300)
                    inJustDecodeBounds = false
                }
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

                conn.disconnect()
                return bitmap
            } catch (_: Exception) {
                conn?.disconnect()
                return null
            } catch (e: Throwable) {
                conn?.disconnect()
                throw e
            }
        }
    }
}
