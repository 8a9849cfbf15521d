package com.vellalio.medcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static updates.UpdateServer.sha256;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches as Android does and finishes the page load, as the WebView would. */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        WebView web = web(controller.get());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        return controller;
    }

    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the page to be called with a script holding part; only the last call is kept. */
    static String awaitScript(WebView web, String part) throws InterruptedException {
        String script = null;
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script.contains(part)) return script;
            Thread.sleep(25);
        }
        fail("the page never got " + part + "; last: " + script);
        return null;
    }

    @Test
    public void launchShowsThePageWithBothBridges() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        WebView web = web(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/index.html"));
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertTrue(shadowOf(web).getJavascriptInterface("Commercial") instanceof CommercialBridge);
        // The page's store is the widget's: a saved state redraws the widget.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MedicationWidgetProvider.class, R.layout.widget_medication);
        NativeStoreBridge store = (NativeStoreBridge) shadowOf(web).getJavascriptInterface("AndroidStore");
        assertEquals("", store.getState());
        String state = "{\"plans\":[" + WidgetTest.plan("a", "钙片", "daily", WidgetTest.day(0), "08:00") + "]}";
        store.setState(state);
        assertEquals(state, store.getState());
        assertEquals("0 / 1", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_progress)).getText().toString());
    }

    @Test
    public void petTabExtraIsHandledOnceAndAgainOnNewIntent() {
        ActivityController<MainActivity> controller = launch(new Intent().putExtra("openTab", "cat"));
        WebView web = web(controller.get());
        assertEquals("window.showTab && showTab('cat')", shadowOf(web).getLastEvaluatedJavascript());
        controller.pause().resume();
        assertEquals("window.renderLicense && window.renderLicense()", shadowOf(web).getLastEvaluatedJavascript());
        controller.newIntent(new Intent().putExtra("openTab", "cat"));
        assertEquals("window.showTab && showTab('cat')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void notificationPermissionAnswerReachesThePage() {
        MainActivity activity = launch(new Intent()).get();
        CommercialBridge commercial = (CommercialBridge) shadowOf(web(activity)).getJavascriptInterface("Commercial");
        commercial.requestNotificationPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(600, new String[] { "android.permission.POST_NOTIFICATIONS" }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("window.onNotificationPermission && window.onNotificationPermission(true)", shadowOf(web(activity)).getLastEvaluatedJavascript());
        activity.onRequestPermissionsResult(600, new String[0], new int[0]);
        assertEquals("window.onNotificationPermission && window.onNotificationPermission(false)", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    private File pendingPackage(boolean awaitingPermission) throws Exception {
        File apk = new File(app.getCacheDir(), "medcheck-34.apk");
        Files.write(apk.toPath(), new byte[] { 1, 2, 3, 4 });
        app.getSharedPreferences("pending_app_update", 0).edit().putString("path", apk.getAbsolutePath()).putString("sha256", sha256(apk))
                .putInt("versionCode", 34).putBoolean("awaitingInstallPermission", awaitingPermission).commit();
        return apk;
    }

    @Test
    public void resumeAfterPermissionPageInstallsThePendingPackage() throws Exception {
        pendingPackage(true);
        ActivityController<MainActivity> controller = launch(new Intent());
        WebView web = web(controller.get());
        // Back from the settings page without allowing: the package is kept for a retry.
        assertTrue(awaitScript(web, "未开启").contains("\"percent\":100"));
        pendingPackage(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        awaitScript(web, "请按系统提示确认安装");
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());

        // A kept package no newer than the installed versionCode 33 is dropped, and the page is told.
        File old = pendingPackage(true);
        app.getSharedPreferences("pending_app_update", 0).edit().putInt("versionCode", 33).commit();
        assertTrue(awaitScript(web(launch(new Intent()).get()), "已失效").contains("\"percent\":0"));
        assertFalse(old.isFile());
    }

    @Test
    public void installResultConfirmsOrReportsAFailure() throws Exception {
        WebView web = web(launch(new Intent()).get());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new UpdateInstallReceiver().onReceive(app, new Intent(UpdateInstallReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        File kept = pendingPackage(false);
        new UpdateInstallReceiver().onReceive(app, new Intent(UpdateInstallReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertTrue(awaitScript(web, "已取消安装").contains("\"percent\":100"));
        assertTrue(kept.isFile());

        File dropped = pendingPackage(false);
        new UpdateInstallReceiver().onReceive(app, new Intent(UpdateInstallReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID));
        assertTrue(awaitScript(web, "安装包无效").contains("\"percent\":0"));
        assertFalse(dropped.isFile());
        assertEquals("", app.getSharedPreferences("pending_app_update", 0).getString("path", ""));
    }
}
