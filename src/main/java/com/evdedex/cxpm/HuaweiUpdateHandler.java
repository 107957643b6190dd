/*
 * Answers the Flutter channel cxpm/huawei_update by starting an HMS app update check on Huawei
 * devices and replying at once with a status map. Companion.attach creates the handler for an
 * activity and registers it on the engine's messenger. Once a check has started, checkStarted
 * makes later calls on the same instance reply already_started instead of checking again. The
 * outcome arrives later in UpdateCallback, which reads the upgrade info from the intent and posts
 * the update dialog to the main thread. MainActivity calls releaseUpdateCallback from onDestroy.
 */
package com.evdedex.cxpm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class HuaweiUpdateHandler implements MethodChannel.MethodCallHandler {

    public static final Companion Companion = new Companion();

    /**
     * Host activity, used to get the HMS update client, to read the package manager and to show
     * the dialog.
     */
    private final Activity activity;
    /**
     * Bound to the main looper, so the dialog is posted to the UI thread whatever thread delivers
     * the callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One callback instance is passed to every check made by this handler.
     */
    private final UpdateCallback callback = new UpdateCallback();
    /**
     * Never reset, so each handler instance starts at most one successful check; a call that
     * throws leaves it false, so a retry is allowed.
     */
    private boolean checkStarted;

    public HuaweiUpdateHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only checkAppUpdate is handled; any other method gets result.notImplemented().
        if (!"checkAppUpdate".equals(call.method)) {
            result.notImplemented();
            return;
        }
        checkAppUpdate(result);
    }

    /**
     * Replies as soon as the check is started, not when update info arrives. A non-Huawei device
     * gets {ok: true, skipped: true, reason: not_huawei}; a started check gets ok and started set
     * to true plus the installer package.
     */
    private void checkAppUpdate(MethodChannel.Result result) {
        if (!isHuaweiDevice()) {
            result.success(Companion.buildResultMap("not_huawei"));
            return;
        }
        if (checkStarted) {
            // This reply has no skipped key, unlike the map from buildResultMap.
            result.success(MapsKt.mapOf(TuplesKt.to("ok", true), TuplesKt.to("started", false), TuplesKt.to("reason", "already_started")));
            return;
        }
        try {
            JosApps.getAppUpdateClient(activity).checkAppUpdate(activity, callback);
            // Set only after the HMS call returns, so an exception leaves later calls free to try
            // again.
            checkStarted = true;
            String installer = getInstallerPackage();
            // A null installer becomes an empty string, so the Dart side always receives a string.
            result.success(MapsKt.mapOf(TuplesKt.to("ok", true), TuplesKt.to("started", true), TuplesKt.to("installer", installer != null ? installer : "")));
        } catch (Exception e) {
            Log.e("HuaweiUpdate", "checkAppUpdate failed", e);
            result.error("check_failed", e.getMessage(), null);
        }
    }

    /**
     * Uses getInstallSourceInfo on API 30 and above and getInstallerPackageName below that; any
     * exception is logged and turns into null.
     */
    private String getInstallerPackage() {
        try {
            PackageManager pm = activity.getPackageManager();
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? pm.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName()
                : pm.getInstallerPackageName(activity.getPackageName());
        } catch (Exception e) {
            Log.w("HuaweiUpdate", "installer lookup failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Matches HUAWEI case-insensitively on either the manufacturer or the brand; unlike
     * MainActivity's check, HONOR is not matched.
     */
    private boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String brand = Build.BRAND != null ? Build.BRAND : "";
        return manufacturer.equalsIgnoreCase("HUAWEI") || brand.equalsIgnoreCase("HUAWEI");
    }

    /**
     * Releases the update callback registered with HMS.
     */
    public void releaseUpdateCallback() {
        try {
            JosApps.getAppUpdateClient(activity).releaseCallBack();
        } catch (Exception e) {
            Log.w("HuaweiUpdate", "releaseCallBack failed: " + e.getMessage());
        }
    }

    private void showUpdateDialog(ApkUpgradeInfo info, boolean force) {
        // Skips the dialog while the activity is finishing; errors from HMS are logged and
        // swallowed.
        if (activity.isFinishing()) return;
        try {
            JosApps.getAppUpdateClient(activity).showUpdateDialog(activity, info, force);
            Log.i("HuaweiUpdate", "showUpdateDialog version=" + info.getVersion_() + " force=" + force);
        } catch (Exception e) {
            Log.e("HuaweiUpdate", "showUpdateDialog failed", e);
        }
    }

    public static final class Companion {
        private Companion() {}

        /**
         * The caller keeps the returned handler so it can later call releaseUpdateCallback; the
         * channel holds it as its call handler.
         */
        public final HuaweiUpdateHandler attach(
            Activity activity, FlutterEngine engine
        ) {
            HuaweiUpdateHandler handler = new HuaweiUpdateHandler(activity);
            new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "cxpm/huawei_update").setMethodCallHandler(handler);
            return handler;
        }

        /**
         * Builds the reply for a skipped check, for example buildResultMap("not_huawei") gives
         * {ok: true, skipped: true, reason: not_huawei}.
         */
        public final Map buildResultMap(String reason) {
            return MapsKt.mapOf(
                TuplesKt.to("ok", true),
                TuplesKt.to("skipped", true),
                TuplesKt.to("reason", reason)
            );
        }
    }

    /**
     * Non-static inner class, so it can reach the outer handler's main-thread Handler and its
     * activity.
     */
    private final class UpdateCallback implements CheckUpdateCallBack {
        @Override
        @SuppressWarnings("deprecation")
        public void onUpdateInfo(Intent intent) {
            if (intent == null) {
                Log.i("HuaweiUpdate", "onUpdateInfo intent=null");
                return;
            }
            // Missing status or failcause extras read as -1; these values are only logged.
            int status = intent.getIntExtra("status", -1);
            int failCode = intent.getIntExtra("failcause", -1);
            String reason = intent.getStringExtra("failreason");
            Log.i("HuaweiUpdate", "onUpdateInfo status=" + status + " failCode=" + failCode + " reason=" + reason);

            ApkUpgradeInfo info = getUpgradeInfoFromIntent(intent);
            // Without an ApkUpgradeInfo extra nothing more happens, whatever the status says.
            if (info == null) return;
            // The force flag passed to the dialog comes from the compulsoryUpdateCancel extra and
            // defaults to false.
            boolean force = intent.getBooleanExtra("compulsoryUpdateCancel", false);
            // Posted to the main looper because the dialog must be shown on the UI thread.
            handler.post(() -> notifyUpdate(HuaweiUpdateHandler.this, info, force));
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
            Log.i("HuaweiUpdate", "onMarketInstallInfo");
        }

        @Override
        public void onMarketStoreError(int code) {
            Log.w("HuaweiUpdate", "onMarketStoreError code=" + code);
        }

        @Override
        public void onUpdateStoreError(int code) {
            Log.w("HuaweiUpdate", "onUpdateStoreError code=" + code);
        }

        public static final void notifyUpdate(HuaweiUpdateHandler parent, ApkUpgradeInfo info, boolean force) {
            showUpdateOnMainThread(parent, info, force);
        }
    }

    private static void showUpdateOnMainThread(HuaweiUpdateHandler parent, ApkUpgradeInfo info, boolean force) {
        parent.showUpdateDialog(info, force);
    }

    /**
     * Returns null when the extra is missing, is not an ApkUpgradeInfo, or reading it throws.
     */
    private ApkUpgradeInfo getUpgradeInfoFromIntent(Intent intent) {
        ApkUpgradeInfo info = null;
        try {
            Object value = intent.getSerializableExtra("updatesdk_update_info");
            if (value instanceof ApkUpgradeInfo) {
                info = (ApkUpgradeInfo) value;
            }
        } catch (Exception e) {
            Log.w("HuaweiUpdate", "read UpdateKey.INFO failed", e);
        }

        return info;
    }
}
