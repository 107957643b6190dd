// Stand-in for the JPush SDK's entry point. It does on this device what the push service would: it
// gives the install a registration ID, keeps the alias, and reports both to the app's receiver
// declared in the manifest by broadcast. Nothing leaves the device.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

public class JPushInterface {
    /** Action of the broadcasts to the app's JPushMessageReceiver, with the package as category. */
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_ALIAS = "alias";
    public static final String EXTRA_SEQUENCE = "sequence";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_CONNECTED = "connected";
    public static final String EVENT_ALIAS = "alias";

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(EXTRA_REGISTRATION_ID, "");
        if (id.isEmpty()) {
            id = new BigInteger(80, new SecureRandom()).toString(16);
            prefs.edit().putString(EXTRA_REGISTRATION_ID, id).apply();
        }
        report(context, new Intent().putExtra(EXTRA_EVENT, EVENT_REGISTER).putExtra(EXTRA_REGISTRATION_ID, id));
        report(context, new Intent().putExtra(EXTRA_EVENT, EVENT_CONNECTED));
    }

    /** The install's ID, "" before init gave it one. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(EXTRA_REGISTRATION_ID, "");
    }

    /**
     * Keeps the alias on this device and reports it at once, where the SDK sends it to its server
     * and reports the result later.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString(EXTRA_ALIAS, alias).apply();
        reportAlias(context, sequence, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        String alias = prefs(context).getString(EXTRA_ALIAS, null);
        prefs(context).edit().remove(EXTRA_ALIAS).apply();
        reportAlias(context, sequence, alias);
    }

    private static void reportAlias(Context context, int sequence, String alias) {
        report(context, new Intent().putExtra(EXTRA_EVENT, EVENT_ALIAS)
            .putExtra(EXTRA_SEQUENCE, sequence).putExtra(EXTRA_ALIAS, alias));
    }

    private static void report(Context context, Intent intent) {
        String pkg = context.getPackageName();
        context.sendBroadcast(intent.setAction(ACTION_RECEIVE_MESSAGE).addCategory(pkg).setPackage(pkg));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE);
    }
}
