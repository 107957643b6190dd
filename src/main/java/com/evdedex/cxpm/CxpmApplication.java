package com.evdedex.cxpm;

import android.app.Application;

import push.JPushManager;

public final class CxpmApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JPushManager helper = JPushManager.INSTANCE;
        // Push setup runs only when JPushManager.canInit allows it for this context.
        if (helper.canInit(this)) {
            helper.init(this);
        }
    }
}
