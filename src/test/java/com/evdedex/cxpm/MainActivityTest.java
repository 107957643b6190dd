/*
 * Tests MainActivity's startup behaviour. The four channels answer, both bars are transparent with
 * light appearance, and push is set up at app start only after the Dart go-ahead was recorded. The
 * notification permission is asked for only once, and a tapped notification brings the activity
 * forward with its extras. launch is shared with the other test classes: it builds the activity
 * through setup and idles the main looper, so work posted at startup has run before any call.
 */
package com.evdedex.cxpm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

import com.evdedex.cxyc.jpush.JPushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import push.JPushManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Without this idle, requests or answers posted during startup would still be queued when
        // a test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void launchRegistersTheFourChannelsAndTransparentLightBars() throws Exception {
        MainActivity activity = launch().get();
        // openFile without arguments answers invalid_path at once, which shows cxpm/file is
        // registered.
        assertEquals("error invalid_path 文件地址为空", DartCall.send(activity, "cxpm/file", "openFile", null).await().toString());
        // Each channel gives its default answer here: false on cxpm/wechat, a skipped update check
        // on a device that is not HUAWEI, and an empty registration id before init.
        assertEquals("success false", DartCall.send(activity, "cxpm/wechat", "isWXAppInstalled", null).await().toString());
        assertEquals("success {ok=true, skipped=true, reason=not_huawei}",
            DartCall.send(activity, "cxpm/huawei_update", "checkAppUpdate", null).await().toString());
        assertEquals("success ", DartCall.send(activity, "cxpm/jpush", "getRegistrationId", null).await().toString());
        // Unknown methods answer notImplemented rather than an error.
        assertEquals("notImplemented", DartCall.send(activity, "cxpm/jpush", "unknown", null).await().toString());

        Window window = activity.getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        // The compat controller reads the light-bar appearance from the window and its decor view.
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void appStartSetsPushUpOnlyAfterTheGoAhead() {
        Application app = RuntimeEnvironment.getApplication();
        // A new install has neither the go-ahead nor an id.
        assertFalse(JPushManager.INSTANCE.canInit(app));
        assertEquals("", JPushInterface.getRegistrationID(app));

        JPushManager.INSTANCE.init(app);
        // Clearing these preferences makes the checks below depend on what the second start does.
        app.getSharedPreferences("jpush_stand_in", 0).edit().clear().commit();
        // A second start of the app sets push up by itself.
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        String id = JPushInterface.getRegistrationID(app);
        assertFalse(id.isEmpty());
        // The id set up at start is also stored in cxpm_jpush.
        assertEquals(id, app.getSharedPreferences("cxpm_jpush", 0).getString("registration_id", null));
    }

    @Test
    public void notificationPermissionIsAskedOnceWhenPushMayBeSetUp() {
        // Without the go-ahead, launching asks for no permission.
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());

        JPushManager.INSTANCE.init(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = launch();
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Pausing and resuming does not ask again: the last request stays the same object.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(request, shadow.getLastRequestedPermission());

        // The permission answer is logged under the Cxpm-JPush tag together with its grant result.
        controller.get().onRequestPermissionsResult(1001, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowLog.getLogsForTag("Cxpm-JPush").stream().anyMatch(l -> l.msg.equals("POST_NOTIFICATIONS granted=true")));
    }

    @Test
    public void tappedNotificationBringsMainActivityForwardWithItsExtras() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = launch();
        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = "{\"orderId\":\"7\"}";
        // The receiver is called directly with a message whose extras are a JSON text.
        new JPushReceiver().onNotifyMessageOpened(app, message);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required to start an activity from an application context. CLEAR_TOP with
        // SINGLE_TOP reuses the running activity instead of creating another.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
            started.getFlags());
        // newIntent delivers the intent to the existing activity, which must adopt it as its
        // current intent for the extra to be read.
        controller.newIntent(started);
        assertEquals("{\"orderId\":\"7\"}", controller.get().getIntent().getStringExtra(JPushReceiver.EXTRA_JPUSH));
    }
}
