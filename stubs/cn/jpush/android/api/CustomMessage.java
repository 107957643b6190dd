// Stand-in for the JPush SDK's CustomMessage: a pushed message that shows no notification.
package cn.jpush.android.api;

public class CustomMessage {
    public String messageId;
    public String message;
}
