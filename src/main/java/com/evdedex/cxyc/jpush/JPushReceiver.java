/*
 * Receives JPush SDK callbacks and mostly just logs them. Registration IDs from onRegister or from
 * a successful command 2005 are stored through JPushManager, and alias results are forwarded to
 * it. Tapping a notification starts MainActivity with the notification extras under EXTRA_JPUSH.
 */
package com.evdedex.cxyc.jpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.evdedex.cxpm.MainActivity;

import push.JPushManager;

public final class JPushReceiver extends JPushMessageReceiver {

    private static final String TAG = "Cxpm-JPush";
    /**
     * Intent extra key under which onNotifyMessageOpened stores the tapped notification's extras.
     */
    public static final String EXTRA_JPUSH = "jpush_extras";

    @Override
    public void onRegister(Context context, String registrationId) {
        Log.i(TAG, "onRegister Registration ID: " + registrationId);
        // Uses the three-argument overload with false, while onCommandResult uses the two-argument
        // call.
        JPushManager.INSTANCE.saveRegistrationId(context, registrationId, false);
    }

    @Override
    public void onAliasOperatorResult(
        Context context,
        JPushMessage jPushMessage
    ) {
        Log.i(TAG, "onAliasOperatorResult: " + jPushMessage.getAlias() + " " + jPushMessage.getErrorCode());
        JPushManager.INSTANCE.onAliasOperatorResult(jPushMessage);
    }

    @Override
    public void onTagOperatorResult(
        Context context,
        JPushMessage jPushMessage
    ) {
        Log.i(TAG, "onTagOperatorResult: " + jPushMessage.getErrorCode());
    }

    @Override
    public void onCommandResult(
        Context context,
        CmdMessage cmdMessage
    ) {
        Log.i(TAG, "onCommandResult: " + cmdMessage.cmd + " " + cmdMessage.errorCode + " " + cmdMessage.msg);

        // Only command 2005 with error code 0 saves msg as the registration ID, and a null msg is
        // stored as an empty string.
        if (cmdMessage.cmd == 2005 && cmdMessage.errorCode == 0) {
            JPushManager.INSTANCE.saveRegistrationId(
                context,
                cmdMessage.msg != null ? cmdMessage.msg : ""
            );
        }

        // For command 10000 the extra is only logged.
        if (cmdMessage.cmd == 10000) {
            Log.i(TAG, "vendor token extra=" + cmdMessage.extra);
        }
    }

    @Override
    public void onNotifyMessageArrived(
        Context context,
        NotificationMessage message
    ) {
        Log.i(TAG, "onNotifyMessageArrived: " + message.notificationTitle);
    }

    @Override
    public void onNotifyMessageOpened(
        Context context,
        NotificationMessage message
    ) {
        Log.i(TAG, "onNotifyMessageOpened: " + message.notificationTitle);

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because a receiver context has no task. CLEAR_TOP with SINGLE_TOP
        // reuses a running MainActivity, which gets the intent through onNewIntent and stores it
        // with setIntent.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        intent.putExtra(EXTRA_JPUSH, message.notificationExtras);
        context.startActivity(intent);
    }

    @Override
    public void onMessage(
        Context context,
        CustomMessage customMessage
    ) {
        Log.i(TAG, "onMessage: " + customMessage.messageId + " " + customMessage.message);
    }

    @Override
    public void onConnected(Context context, boolean connected) {
        Log.i(TAG, "onConnected: " + connected);
        if (connected) {
            String rid = JPushManager.INSTANCE.getRegistrationId(context);
            // An empty ID is logged as (empty), which makes a missing registration easy to spot in
            // the logs.
            if (rid.length() == 0) rid = "(empty)";
            Log.i(TAG, "Registration ID: " + rid);
        }
    }
}
