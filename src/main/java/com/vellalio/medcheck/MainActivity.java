/*
 * Hosts the app's single bundled HTML page in a full-screen WebView and passes Android lifecycle
 * events on to it. onCreate styles the system bars, registers the AndroidStore and Commercial
 * JavaScript interfaces, loads the page and schedules UpdateJobService. Once onPageFinished sets
 * pageLoaded, the "checkUpdate" and "openTab" intent extras are acted on from onPageFinished,
 * onNewIntent and onResume. Each extra is removed after use, so it fires only once.
 */
package com.vellalio.medcheck;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    private WebView webView;
    private CommercialBridge commercial;
    private boolean pageLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#F4F1E8"));
        getWindow().setNavigationBarColor(Color.parseColor("#FFFDF9"));
        // The light status-bar flag asks for dark icons on the light bar colour. The light
        // navigation-bar flag exists only from API 26, hence the version check.
        int flags = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // Remote WebView debugging follows the manifest's debuggable flag, so it is on only in
        // debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#F4F1E8"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so the WebView stays on index.html and
                // any other URL the page tries to open is dropped.
                return !request.getUrl().toString().equals("file:///android_asset/index.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !url.equals("file:///android_asset/index.html");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Until this is set, openRequestedTab and onResume leave the page alone, because
                // evaluateJavascript needs a loaded document.
                pageLoaded = true;
                if (commercial != null) commercial.onPageReady();
                openRequestedTab();
            }
        });
        webView.addJavascriptInterface(new NativeStoreBridge(this), "AndroidStore");
        commercial = new CommercialBridge(this, webView);
        webView.addJavascriptInterface(commercial, "Commercial");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
        UpdateJobService.schedule(this);
    }

    private void openRequestedTab() {
        // Calls made before the page finishes loading return early. onPageFinished calls this
        // again, so pending extras are handled then.
        if (!pageLoaded || webView == null) return;
        if (getIntent().getBooleanExtra("checkUpdate", false)) {
            commercial.checkUpdate(true);
            // Removing the extra makes the update check one-shot, even though onResume calls this
            // method on every resume.
            getIntent().removeExtra("checkUpdate");
        }
        if ("cat".equals(getIntent().getStringExtra("openTab"))) {
            // The window.showTab guard makes the call a no-op if the page defines no such
            // function.
            webView.evaluateJavascript("window.showTab && showTab('cat')", null);
            getIntent().removeExtra("openTab");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the launching intent and the new extras
        // would be missed.
        setIntent(intent);
        openRequestedTab();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (commercial != null) commercial.resumePendingInstall();
        if (pageLoaded && webView != null) {
            webView.evaluateJavascript("window.syncFromNative && window.syncFromNative()", null);
            webView.evaluateJavascript("window.renderLicense && window.renderLicense()", null);
            openRequestedTab();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CommercialBridge.REQUEST_NOTIFICATIONS && commercial != null) {
            // An empty grantResults array, as from a cancelled request, counts as denied.
            commercial.onNotificationPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The bridge is torn down first, while the WebView it was built with still exists.
        if (commercial != null) commercial.destroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
