package com.vellalio.medcheck;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The page's "Commercial" interface: update checks, the licence and the notification permission.
 * Owns the activity's one AppUpdateInstaller.
 */
public final class CommercialBridge {
    static final int REQUEST_NOTIFICATIONS = 600;

    private final MainActivity activity;
    private final WebView web;
    private final AppUpdateInstaller installer;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    CommercialBridge(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.installer = new AppUpdateInstaller(activity, web);
    }

    /** A newer version starts the installer; with none, only a check by hand is answered. */
    @JavascriptInterface
    public void checkUpdate(boolean manual) {
        executor.execute(() -> {
            try {
                JSONObject manifest = UpdateJobService.fetchNewerManifest(activity);
                if (manifest != null) {
                    activity.runOnUiThread(() -> installer.start(manifest, manifest.optBoolean("forced", false)));
                } else if (manual) {
                    installer.notifyProgress("latest", "已是最新版本", "当前已经是最新版本，无需更新。", 100);
                }
            } catch (Exception e) {
                if (manual) installer.notifyProgress("error", "检查更新失败", "无法连接更新服务器，请稍后重试。", 0);
            }
        });
    }

    @JavascriptInterface
    public String licenseStatus() {
        try {
            return LicenseManager.status(activity).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Runs off the UI thread, then the page draws the new licence state and so does the widget. */
    @JavascriptInterface
    public void activate(String code) {
        executor.execute(() -> {
            LicenseManager.activate(activity, code);
            MedicationWidgetProvider.updateAll(activity);
            evaluate("window.renderLicense && window.renderLicense()");
        });
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQUEST_NOTIFICATIONS);
            } else {
                onNotificationPermissionResult(activity.getSystemService(NotificationManager.class).areNotificationsEnabled());
            }
        });
    }

    void onNotificationPermissionResult(boolean granted) {
        evaluate("window.onNotificationPermission && window.onNotificationPermission(" + granted + ")");
    }

    void onPageReady() {
        installer.onPageReady();
    }

    void resumePendingInstall() {
        installer.resumePendingInstall();
    }

    void destroy() {
        installer.destroy();
        executor.shutdownNow();
    }

    private void evaluate(String script) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed()) web.evaluateJavascript(script, null);
        });
    }
}
