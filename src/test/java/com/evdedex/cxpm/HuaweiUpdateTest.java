/*
 * Checks the cxpm/huawei_update channel on a device that reports the HUAWEI manufacturer. The
 * first checkAppUpdate starts the check, a repeated one answers already_started, and other methods
 * answer notImplemented. launchWithUpdate queues an upgrade answer on the launched activity's
 * update client. After the looper runs, that answer appears as a dialog showing the version, which
 * can be cancelled only when the update is not forced.
 */
package com.evdedex.cxpm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class HuaweiUpdateTest {

    @Before
    public void onHuawei() {
        // Set before each test, so every activity launched afterwards sees this manufacturer.
        ShadowBuild.setManufacturer("HUAWEI");
    }

    private static String check(MainActivity activity) throws InterruptedException {
        return DartCall.send(activity, "cxpm/huawei_update", "checkAppUpdate", null).await().toString();
    }

    private static ActivityController<MainActivity> launchWithUpdate(boolean force) {
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        ApkUpgradeInfo info = new ApkUpgradeInfo();
        info.setVersion_("2.0.1");
        // The version and force flag are queued for this activity's client before any check is
        // sent.
        JosApps.getAppUpdateClient(controller.get()).putUpdate(info, force);
        return controller;
    }

    @Test
    public void checkStartsOnceOnHuawei() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        assertEquals("success {ok=true, started=true, installer=}", check(activity));
        assertEquals("success {ok=true, started=false, reason=already_started}", check(activity));
        assertEquals("notImplemented",
            DartCall.send(activity, "cxpm/huawei_update", "other", null).await().toString());
        // With no update queued, no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateInTheAnswerIsShownForcedAsTheAnswerSays() throws Exception {
        for (boolean force : new boolean[]{true, false}) {
            check(launchWithUpdate(force).get());
            // Runs the update answer posted to the main thread, which shows the dialog.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("2.0.1", shadowOf(dialog).getMessage().toString());
            // A forced update gives a dialog that cannot be cancelled.
            assertEquals(!force, shadowOf(dialog).isCancelable());
            // Reset, so the next round reads its own dialog and not this one.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void destroyedActivityReleasesTheCallbackAndShowsNoLateAnswer() throws Exception {
        ActivityController<MainActivity> controller = launchWithUpdate(false);
        // Answered at once; the store's answer is still on its way.
        DartCall.send(controller.get(), "cxpm/huawei_update", "checkAppUpdate", null);
        // The activity is destroyed before the looper runs, so the queued answer arrives only
        // after destroy.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
