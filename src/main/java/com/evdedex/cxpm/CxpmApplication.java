/*
 * Initializes JPush when the process starts, but only if JPushManager.canInit allows it for this
 * application.
 */
package com.evdedex.cxpm;

import android.app.Application;

import push.JPushManager;

public final class CxpmApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (JPushManager.INSTANCE.canInit(this)) {
            JPushManager.INSTANCE.init(this);
        }
    }
}
