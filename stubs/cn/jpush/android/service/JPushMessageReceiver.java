// Stand-in for the JPush SDK's JPushMessageReceiver: turns the stand-in's broadcasts into the
// callbacks that the app overrides.
package cn.jpush.android.service;

import static cn.jpush.android.api.JPushInterface.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    /**
     * Only register, connected and alias events come here: the notification, message, tag and
     * command callbacks never fire, and alias results always carry error code 0, unlike in the
     * SDK.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra(EXTRA_EVENT);
        if (EVENT_REGISTER.equals(event)) {
            onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
        } else if (EVENT_CONNECTED.equals(event)) {
            onConnected(context, true);
        } else if (EVENT_ALIAS.equals(event)) {
            JPushMessage message = new JPushMessage();
            message.setAlias(intent.getStringExtra(EXTRA_ALIAS));
            message.setSequence(intent.getIntExtra(EXTRA_SEQUENCE, 0));
            onAliasOperatorResult(context, message);
        }
    }

    public void onRegister(Context context, String registrationId) {}

    public void onConnected(Context context, boolean connected) {}

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {}

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {}

    public void onCommandResult(Context context, CmdMessage cmdMessage) {}

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {}

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {}

    public void onMessage(Context context, CustomMessage customMessage) {}
}
