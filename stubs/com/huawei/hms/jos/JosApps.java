// Stand-in for Huawei HMS's JosApps: hands out each activity's app update client.
package com.huawei.hms.jos;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public final class JosApps {
    private static final Map<Activity, AppUpdateClient> CLIENTS = new WeakHashMap<>();

    private JosApps() {}

    public static synchronized AppUpdateClient getAppUpdateClient(Activity activity) {
        return CLIENTS.computeIfAbsent(activity, a -> new AppUpdateClient());
    }
}
