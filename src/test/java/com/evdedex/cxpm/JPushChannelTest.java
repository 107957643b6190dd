/*
 * Tests the cxpm/jpush channel, JPushReceiver and JPushManager together. init records the
 * go-ahead, asks for the notification permission and leaves a registration id in cxpm_jpush. Alias
 * calls stay unanswered until a receiver report carrying their sequence arrives. Command 2005
 * stores the id only when it has no error code.
 */
package com.evdedex.cxpm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import com.evdedex.cxyc.jpush.JPushReceiver;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.JPushManager;

@RunWith(RobolectricTestRunner.class)
public class JPushChannelTest {

    @Test
    public void initThenGetRegistrationIdGivesTheIdTheReceiverStored() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        assertEquals("success null", DartCall.send(activity, "cxpm/jpush", "init", null).await().toString());
        // Runs the work init posted to the main thread, including the permission request checked
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // 1001 is the request code of the notification permission request, as MainActivityTest
        // also checks.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        String stored = activity.getSharedPreferences("cxpm_jpush", 0).getString("registration_id", "");
        assertFalse(stored.isEmpty());
        // The stored id equals the one the SDK itself reports.
        assertEquals(JPushInterface.getRegistrationID(activity), stored);
        assertEquals("success " + stored, DartCall.send(activity, "cxpm/jpush", "getRegistrationId", null).await().toString());
    }

    @Test
    public void aliasCallsAnswerWhenTheReceiverReportsTheResult() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        DartCall set = DartCall.send(activity, "cxpm/jpush", "setAlias", Map.of("alias", "a1"));
        // Nothing is answered at send time; the answer waits for the receiver's report.
        assertEquals(0, set.answers);
        assertEquals("success a1", set.await().toString());
        assertEquals("success a1", DartCall.send(activity, "cxpm/jpush", "deleteAlias", null).await().toString());

        // An empty alias, or a call without arguments, is answered at once, so no await is needed.
        assertEquals("error invalid_alias 别名为空",
            DartCall.send(activity, "cxpm/jpush", "setAlias", Map.of("alias", "")).toString());
        assertEquals("error invalid_alias 别名为空", DartCall.send(activity, "cxpm/jpush", "setAlias", null).toString());
    }

    @Test
    public void aliasErrorIsAnsweredOnceWithItsCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = MainActivityTest.launch().get();
        DartCall set = DartCall.send(activity, "cxpm/jpush", "setAlias", Map.of("alias", "a1"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        JPushMessage failed = new JPushMessage();
        // The last broadcast sent carries the sequence kept for this setAlias call.
        failed.setSequence(sent.get(sent.size() - 1).getIntExtra(JPushInterface.EXTRA_SEQUENCE, -1));
        failed.setErrorCode(6002);
        // This failure report arrives first, so its error is the one that answers the call.
        new JPushReceiver().onAliasOperatorResult(app, failed);

        // The stand-in's own report for that sequence comes later and is ignored.
        assertEquals("error alias_error 别名操作失败 errorCode=6002", set.await().toString());
        // Running the looper delivers any later report; answers stays 1 because the Result was
        // removed on the first report.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, set.answers);
    }

    @Test
    public void command2005StoresTheRegistrationId() {
        Application app = RuntimeEnvironment.getApplication();
        CmdMessage failed = new CmdMessage();
        failed.cmd = 2005;
        failed.errorCode = 1;
        failed.msg = "rid-failed";
        // A 2005 command with an error code stores nothing, so the id stays empty.
        new JPushReceiver().onCommandResult(app, failed);
        assertEquals("", JPushManager.INSTANCE.getRegistrationId(app));

        CmdMessage registered = new CmdMessage();
        registered.cmd = 2005;
        registered.msg = "rid-2005";
        // With the error code left at its default, the message text is stored as the id.
        new JPushReceiver().onCommandResult(app, registered);
        assertEquals("rid-2005", JPushManager.INSTANCE.getRegistrationId(app));
    }
}
