package com.vellalio.medcheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * The page's "AndroidStore" interface. The whole page state is one JSON string under "state" in
 * the preferences file that the widget reads too.
 */
public final class NativeStoreBridge {
    private static final String PREFS = "medcheck_store";
    private final Context context;

    NativeStoreBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The one preferences file of page and widget. */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Returns "" when nothing was saved yet, so the page starts a new state. */
    @JavascriptInterface
    public String getState() {
        return preferences(context).getString("state", "");
    }

    /** Stores the state and redraws every widget, so a check-off in the page shows there at once. */
    @JavascriptInterface
    public void setState(String json) {
        preferences(context).edit().putString("state", json == null ? "" : json).apply();
        MedicationWidgetProvider.updateAll(context);
    }
}
