// Stand-in for the JPush SDK's CmdMessage: the result of an SDK command.
package cn.jpush.android.api;

import android.os.Bundle;

public class CmdMessage {
    public int cmd;
    public int errorCode;
    public String msg;
    public Bundle extra;
}
