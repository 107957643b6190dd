/*
 * Hosts the Flutter UI and connects native channels: file opening, WeChat, Huawei updates, and
 * cxpm/jpush, which handleJPushCall serves. Content is drawn edge to edge with transparent system
 * bars that use dark icons; this is applied again in onCreate, on every onPostResume and after the
 * splash exit animation. From Android 12 on, it takes over the splash exit, except for
 * non-launcher starts on Huawei or Honor devices. The notification permission is requested at most
 * once per activity instance, either from onPostResume or from the Dart init call.
 */
package com.evdedex.cxpm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.window.SplashScreenView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;


import push.JPushManager;

public final class MainActivity extends FlutterActivity {

    /**
     * Per-instance guard, so a recreated activity may ask again.
     */
    private boolean permissionRequested;

    /**
     * Kept so onDestroy can release the HMS callback; it stays null until configureFlutterEngine
     * runs.
     */
    private HuaweiUpdateHandler huaweiUpdate;

    @Override
    public boolean shouldHandleDeeplinking() {
        // Returning false stops the Flutter embedding from turning intent data into navigation
        // routes.
        return false;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        FileOpenPlugin.Registrar.registerWith(this, flutterEngine);
        WechatPlugin.Companion.attachToEngine(this, flutterEngine);
        huaweiUpdate = HuaweiUpdateHandler.Companion.attach(this, flutterEngine);

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cxpm/jpush")
            .setMethodCallHandler((call, result) -> handleJPushCall(this, call, result));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent, such as JPushReceiver's intent carrying
        // jpush_extras, instead of the original launch intent.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyEdgeToEdge();
        setupSplashScreen();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Re-applied on every resume; if JPush may not be initialized, no permission request is
        // made.
        applyEdgeToEdge();

        if (!JPushManager.INSTANCE.canInit(this)) return;

        requestPermissionOnce();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1001 is the request code used in requestNotificationPermission; an empty result array,
        // as when the request is interrupted, counts as not granted.
        if (requestCode == 1001) {
            boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            Log.i("Cxpm-JPush", "POST_NOTIFICATIONS granted=" + granted);
        }
    }

    /**
     * 關閉 contrast enforcer；強制透明狀態列 / 導航列。
     */
    private void applyEdgeToEdge() {
        Window window = getWindow();
        // Lets content draw behind the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // The navigation bar divider color exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(android.graphics.Color.TRANSPARENT);
        }

        // Contrast enforcement can only be turned off from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Light bar appearance means dark icons on the transparent bars.
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);
    }

    private void setupSplashScreen() {
        // getSplashScreen exists only from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;

        // For example, on an Honor device opened from a notification tap, no exit listener is set
        // and the system's default splash exit is used.
        if (!isLauncherIntent() && isHuaweiDevice()) return;

        getSplashScreen().setOnExitAnimationListener(
            splashView -> removeSplashScreen(this, splashView)
        );
    }

    /**
     * Also matches HONOR, unlike the check in HuaweiUpdateHandler.
     */
    private boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String brand = Build.BRAND != null ? Build.BRAND : "";
        return manufacturer.equalsIgnoreCase("HUAWEI")
            || manufacturer.equalsIgnoreCase("HONOR")
            || brand.equalsIgnoreCase("HUAWEI")
            || brand.equalsIgnoreCase("HONOR");
    }

    private boolean isLauncherIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;
        return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * The flag is set before posting, so repeated resumes or init calls queue at most one request;
     * posting to the decor view defers the request until after the current UI work.
     */
    private void requestPermissionOnce() {
        if (permissionRequested) return;
        if (!JPushManager.INSTANCE.needsNotificationPermission(this)) return;

        permissionRequested = true;
        getWindow().getDecorView().post(() -> requestNotificationPermission(this));
    }

    @Override
    public void onDestroy() {
        if (huaweiUpdate != null) {
            huaweiUpdate.releaseUpdateCallback();
        }
        huaweiUpdate = null;
        super.onDestroy();
    }

    /**
     * Removes the splash view, then applies the edge-to-edge settings again.
     */
    private static void removeSplashScreen(MainActivity activity, final SplashScreenView splashView) {
        splashView.remove();
        activity.applyEdgeToEdge();
    }

    private static void requestNotificationPermission(MainActivity activity) {
        // The request runs later, so it is dropped if the activity closed in the meantime.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ActivityCompat.requestPermissions(
            activity,
            new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
            1001
        );
    }

    private static void handleJPushCall(
        MainActivity activity,
        MethodCall call,
        MethodChannel.Result result
    ) {
        // A null method name maps to an empty string and falls through to notImplemented.
        switch (call.method != null ? call.method : "") {
            case "init":
                JPushManager.INSTANCE.init(activity);
                // Replies null right away; the result of the permission request only reaches
                // onRequestPermissionsResult.
                activity.requestPermissionOnce();
                result.success(null);
                return;

            case "getRegistrationId":
                result.success(JPushManager.INSTANCE.getRegistrationId(activity));
                return;

            case "setAlias":
                // A missing alias is sent as an empty string; JPushManager receives the result and
                // is responsible for replying.
                String alias = call.argument("alias");
                if (alias == null) alias = "";
                JPushManager.INSTANCE.setAlias(activity, alias, result);
                return;

            case "deleteAlias":
                // JPushManager receives the result and replies to Dart.
                JPushManager.INSTANCE.deleteAlias(activity, result);
                return;

            default:
                result.notImplemented();
        }
    }
}
