package com.vellalio.medcheck;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 使用权：本机首次校验起 7 天试用，或授权服务器接受激活码后永久解锁。
 */
final class LicenseManager {
    private static final String PREFS = "medcheck_license";
    private static final String KEY_TRIAL_START = "trialStart";
    private static final String KEY_LICENSED = "licensed";
    private static final String KEY_MESSAGE = "message";
    private static final String LICENSE_URL = "https://updates.example/medcheck/license";
    private static final long TRIAL_MS = 7L * 24 * 60 * 60 * 1000;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private LicenseManager() {}

    static boolean canUse(Context context) {
        return isLicensed(context) || trialMillisLeft(context) > 0;
    }

    /** {canUse, licensed, trialDaysLeft, message} for the page; message is the server's last answer. */
    static JSONObject status(Context context) throws Exception {
        boolean licensed = isLicensed(context);
        long left = trialMillisLeft(context);
        int daysLeft = (int) ((left + DAY_MS - 1) / DAY_MS);
        return new JSONObject()
                .put("canUse", licensed || left > 0)
                .put("licensed", licensed)
                .put("trialDaysLeft", daysLeft)
                .put("message", prefs(context).getString(KEY_MESSAGE, ""));
    }

    /**
     * Sends the code to the licence server and stores its answer. Only an accepted code unlocks; a
     * refusal or a network error leaves the licence as it was. Runs off the main thread.
     */
    static void activate(Context context, String code) {
        boolean valid = false;
        String message;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(LICENSE_URL).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = new JSONObject()
                    .put("code", code == null ? "" : code.trim())
                    .put("packageName", context.getPackageName())
                    .toString().getBytes(StandardCharsets.UTF_8);
            JSONObject answer;
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            try (InputStream input = connection.getInputStream()) {
                answer = new JSONObject(UpdateJobService.readText(input));
            } finally {
                connection.disconnect();
            }
            valid = answer.optBoolean("valid", false);
            message = answer.optString("message", valid ? "激活成功" : "激活码无效");
        } catch (Exception e) {
            message = "无法连接授权服务器，请稍后再试。";
        }
        SharedPreferences.Editor editor = prefs(context).edit().putString(KEY_MESSAGE, message);
        if (valid) editor.putBoolean(KEY_LICENSED, true);
        editor.apply();
    }

    private static boolean isLicensed(Context context) {
        return prefs(context).getBoolean(KEY_LICENSED, false);
    }

    /** The first check on this install starts the trial. A clock set before that start gives none. */
    private static long trialMillisLeft(Context context) {
        SharedPreferences sp = prefs(context);
        long now = System.currentTimeMillis();
        long start = sp.getLong(KEY_TRIAL_START, 0);
        if (start == 0) {
            start = now;
            sp.edit().putLong(KEY_TRIAL_START, start).apply();
        }
        if (now < start) return 0;
        return Math.max(0, start + TRIAL_MS - now);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
