package com.vellalio.medcheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: launches the app as the launcher does and places one home-screen widget, then prints
 * what they show. Run with: mvn -q test -Dtest=AppStart -DskipPageTest [-Dstate=state.json]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String stateFile = System.getProperty("state");
        if (stateFile != null) {
            NativeStoreBridge.preferences(app).edit().putString("state", new String(Files.readAllBytes(new File(stateFile).toPath()), "UTF-8")).commit();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = MainActivityTest.launch(launcher).get();
        WebView web = MainActivityTest.web(activity);
        System.out.println("启动: " + launcher.getComponent().getClassName());
        System.out.println("页面: " + shadowOf(web).getLastLoadedUrl());
        for (String name : new String[] { "AndroidStore", "Commercial" }) {
            System.out.println("桥 " + name + ": " + shadowOf(web).getJavascriptInterface(name).getClass().getSimpleName());
        }
        System.out.println("使用权: " + ((CommercialBridge) shadowOf(web).getJavascriptInterface("Commercial")).licenseStatus());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        System.out.println("小组件:");
        print(widgets.getViewFor(widgets.createWidget(MedicationWidgetProvider.class, R.layout.widget_medication)));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && view.getId() != View.NO_ID && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
