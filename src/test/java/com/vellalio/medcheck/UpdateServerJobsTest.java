package com.vellalio.medcheck;

import static com.vellalio.medcheck.MainActivityTest.awaitScript;
import static com.vellalio.medcheck.MainActivityTest.launch;
import static com.vellalio.medcheck.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static updates.UpdateServer.sha256;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import updates.UpdateServer;

/** The network jobs against the update and licence server stand-in (stubs/), reached as https://updates.example. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServerJobsTest {
    private static final int SIZE = 300_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private byte[] bytes;
    private File served;

    private void serve(int versionCode, boolean forced) throws Exception {
        bytes = new byte[SIZE];
        new Random(versionCode).nextBytes(bytes);
        served = File.createTempFile("medcheck", ".apk");
        Files.write(served.toPath(), bytes);
        server = new UpdateServer(new File("stubs/updates.p12"), served, versionCode, forced);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private File updates(String name) {
        return new File(new File(app.getCacheDir(), "verified-updates"), name);
    }

    @Test
    public void newerVersionDownloadsVerifiesAndAsksForInstallPermission() throws Exception {
        serve(34, true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> controller = launch(new Intent().putExtra("checkUpdate", true));
        WebView web = web(controller.get());
        awaitScript(web, "\"phase\":\"permission\"");
        assertEquals(sha256(served), sha256(updates("medcheck-34.apk")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A forced update offers no 稍后 and cannot be dismissed.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void interruptedDownloadResumesByRange() throws Exception {
        serve(34, false);
        File partial = updates("medcheck-34.apk.part");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(bytes, 100_000));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        awaitScript(web(launch(new Intent().putExtra("checkUpdate", true)).get()), "请按系统提示确认安装");
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());
        assertEquals(SIZE - 100_000, server.bytesSent.get());
        assertEquals(sha256(served), sha256(updates("medcheck-34.apk")));
    }

    @Test
    public void wrongSha256BlocksTheInstallAndDropsThePartialFile() throws Exception {
        serve(34, false);
        bytes[0] ^= 1;
        Files.write(served.toPath(), bytes);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        awaitScript(web(launch(new Intent().putExtra("checkUpdate", true)).get()), "安装包校验失败，已阻止安装。");
        assertFalse(updates("medcheck-34.apk.part").exists());
        assertFalse(updates("medcheck-34.apk").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
    }

    @Test
    public void noNewerVersionIsReportedWhenAskedByHand() throws Exception {
        serve(33, false);
        WebView web = web(launch(new Intent()).get());
        ((CommercialBridge) shadowOf(web).getJavascriptInterface("Commercial")).checkUpdate(true);
        awaitScript(web, "已是最新版本");
        assertEquals(0, server.bytesSent.get());
    }

    private UpdateJobService runJob() throws InterruptedException {
        UpdateJobService service = Robolectric.setupService(UpdateJobService.class);
        service.onStartJob(null);
        for (int i = 0; i < 400 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(25);
        assertTrue(shadowOf(service).getIsJobFinished());
        return service;
    }

    @Test
    public void dailyJobNotifiesOnlyWhenNotificationsAreAllowed() throws Exception {
        serve(34, false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        runJob();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        runJob();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("checkUpdate", false));
    }

    @Test
    public void refusedActivationLeavesTheLicenceAsItWas() throws Exception {
        serve(34, false);
        WebView web = web(launch(new Intent()).get());
        CommercialBridge commercial = (CommercialBridge) shadowOf(web).getJavascriptInterface("Commercial");
        WidgetTest.expireTrial(app);
        commercial.activate("MED-2026-0001");
        awaitScript(web, "renderLicense()");
        JSONObject status = new JSONObject(commercial.licenseStatus());
        assertFalse(status.getBoolean("canUse"));
        assertFalse(status.getBoolean("licensed"));
        assertEquals("激活码无效，请核对后重试", status.getString("message"));
    }
}
