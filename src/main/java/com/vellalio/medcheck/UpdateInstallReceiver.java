package com.vellalio.medcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the PackageInstaller session's status: asks the user to confirm, or hands a failure to
 * AppUpdateInstaller for the page.
 */
public class UpdateInstallReceiver extends BroadcastReceiver {
    static final String ACTION = "com.vellalio.medcheck.INSTALL_UPDATE_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) return;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        String message;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED: message = "已取消安装，点击重试即可继续。"; break;
            case PackageInstaller.STATUS_FAILURE_STORAGE: message = "手机存储空间不足，清理后点击重试。"; break;
            case PackageInstaller.STATUS_FAILURE_INVALID: message = "安装包无效，请重新检查更新。"; break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT: message = "安装包与已安装的版本冲突，请重新检查更新。"; break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: message = "安装包与此设备不兼容。"; break;
            default: message = "系统没有完成安装，点击重试即可继续。";
        }
        // An invalid, conflicting or incompatible package will not install on a retry, so it is
        // dropped; after the other failures the verified package is kept.
        boolean invalidatePackage = status == PackageInstaller.STATUS_FAILURE_INVALID
                || status == PackageInstaller.STATUS_FAILURE_CONFLICT
                || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE;
        AppUpdateInstaller.reportInstallFailure(context, message, invalidatePackage);
    }
}
