// Stand-in for the JPush SDK's JCommonService, which the app subclasses and declares; the stand-in
// does its work without it.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
