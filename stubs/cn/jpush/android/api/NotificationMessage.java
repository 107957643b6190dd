// Stand-in for the JPush SDK's NotificationMessage: a pushed notification and its extras (JSON).
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    public String notificationExtras;
}
