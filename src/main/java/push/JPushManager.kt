/*
 * Gates JPush setup behind a flag stored in private preferences, caches the registration id, and
 * links alias calls from Flutter to the SDK's later report. setAlias and deleteAlias store the
 * call's Result under a fresh sequence number passed to the SDK. onAliasOperatorResult removes
 * that Result by the reported sequence and answers it on the main thread. Both the flag and the id
 * live in the cxpm_jpush preferences file.
 */
package push

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Sets JPush up once the Dart side has given its go-ahead, and keeps the Flutter results of alias
 * calls until the SDK reports them through JPushReceiver.
 */
object JPushManager {

    private const val PREFS = "cxpm_jpush"
    private const val KEY_INIT_ALLOWED = "init_allowed"
    private const val KEY_REGISTRATION_ID = "registration_id"

    /**
     * Incremented before use, so the first sequence is 1. It is shared by all alias calls, giving
     * each pending Result its own key.
     */
    private val sequence = AtomicInteger()
    /**
     * A concurrent map, because Results are stored from the calling thread and removed from
     * whatever thread delivers the SDK report.
     */
    private val pendingResults = ConcurrentHashMap<Int, MethodChannel.Result>()

    /** False on a new install, until the Dart side's init call has been recorded. */
    fun canInit(context: Context): Boolean = prefs(context).getBoolean(KEY_INIT_ALLOWED, false)

    fun init(context: Context) {
        // Recorded first, so that later app starts set push up by themselves.
        prefs(context).edit().putBoolean(KEY_INIT_ALLOWED, true).apply()
        JPushInterface.init(context.applicationContext)
    }

    @JvmOverloads
    fun saveRegistrationId(context: Context, id: String, commit: Boolean = false) {
        val editor = prefs(context).edit().putString(KEY_REGISTRATION_ID, id)
        if (commit) editor.commit() else editor.apply()
    }

    /**
     * A stored id wins. When none is stored, or it is empty, the SDK is asked instead, and null
     * from either source becomes an empty string, so this never returns null.
     */
    fun getRegistrationId(context: Context): String =
        prefs(context).getString(KEY_REGISTRATION_ID, null).orEmpty()
            .ifEmpty { JPushInterface.getRegistrationID(context).orEmpty() }

    fun setAlias(context: Context, alias: String, result: MethodChannel.Result) {
        // An empty alias is answered at once and never reaches the SDK, so no Result is kept for
        // it.
        if (alias.isEmpty()) {
            result.error("invalid_alias", "别名为空", null)
            return
        }
        JPushInterface.setAlias(context, keep(result), alias)
    }

    fun deleteAlias(context: Context, result: MethodChannel.Result) {
        JPushInterface.deleteAlias(context, keep(result))
    }

    /** Answers the result kept under the message's sequence; an unknown sequence is ignored. */
    fun onAliasOperatorResult(message: JPushMessage) {
        // remove both finds and drops the Result, so a second report with the same sequence finds
        // nothing and each Result is answered at most once.
        val result = pendingResults.remove(message.sequence) ?: return
        // The answer is posted to the main looper, whichever thread delivered the report.
        Handler(Looper.getMainLooper()).post {
            // Error code 0 answers success with the reported alias. Any other code, for example
            // 6002, becomes alias_error with the code in its message.
            if (message.errorCode == 0) {
                result.success(message.alias)
            } else {
                result.error("alias_error", "别名操作失败 errorCode=${message.errorCode}", null)
            }
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
     * versions this is always false.
     */
    fun needsNotificationPermission(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    private fun keep(result: MethodChannel.Result): Int {
        val seq = sequence.incrementAndGet()
        pendingResults[seq] = result
        return seq
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
