// Stand-in for HMS's app update client, the client of the store's update service. It answers a check
// asynchronously with "no update", unless putUpdate (a test's own call) has put one into it.
package com.huawei.hms.jos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    private static final int STATUS_NO_UPDATE = 0;
    private static final int STATUS_HAS_UPDATE = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CheckUpdateCallBack callback;
    private ApkUpgradeInfo update;
    private boolean compulsory;

    public void putUpdate(ApkUpgradeInfo info, boolean compulsoryUpdateCancel) {
        update = info;
        compulsory = compulsoryUpdateCancel;
    }

    /**
     * Only onUpdateInfo is ever called here; the store and market error callbacks never fire,
     * unlike the HMS client, which reports failures through them.
     */
    public void checkAppUpdate(Context context, CheckUpdateCallBack callBack) {
        callback = callBack;
        Intent answer = new Intent().putExtra("status", update == null ? STATUS_NO_UPDATE : STATUS_HAS_UPDATE);
        if (update != null) {
            answer.putExtra("updatesdk_update_info", update).putExtra("compulsoryUpdateCancel", compulsory);
        }
        // A callback released before the answer arrives gets nothing.
        mainHandler.post(() -> {
            if (callback == callBack) callBack.onUpdateInfo(answer);
        });
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean force) {
        new AlertDialog.Builder(context)
            .setTitle("发现新版本")
            .setMessage(info.getVersion_())
            .setPositiveButton("更新", null)
            .setCancelable(!force)
            .show();
    }

    public void releaseCallBack() {
        callback = null;
    }
}
