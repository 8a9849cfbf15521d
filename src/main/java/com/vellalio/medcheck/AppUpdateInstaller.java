/*
 * Downloads an update APK described by a JSON manifest, checks its SHA-256 against the manifest,
 * and hands it to the Android PackageInstaller, reporting each phase to the page in the WebView
 * through window.onAppUpdateProgress. start either reuses a file already verified and recorded in
 * the pending_app_update preferences or runs download on a single-thread executor; both routes end
 * in installOrRequestPermission, which commits a session directly or first asks for the
 * unknown-sources permission. The preferences keep the file path, hash, versionCode, forced flag,
 * a permission-waiting flag and an install error across activity restarts, so resumePendingInstall
 * and onPageReady can pick the flow back up. The static weak reference lets reportInstallFailure,
 * which has only a Context, push a stored error to the live installer.
 */
package com.vellalio.medcheck;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 下载已校验的官方 APK，再通过 Android PackageInstaller 提交系统安装会话。
 */
final class AppUpdateInstaller {
  private static final String PREFS = "pending_app_update";
  private static final String KEY_AWAITING_PERMISSION = "awaitingInstallPermission";
  private static final String KEY_INSTALL_ERROR = "installError";
  /**
   * Upper bound on the total APK size, 160 × 1024 × 1024 = 167,772,160 bytes; it is checked
   * against the leftover partial file, the declared length and the running byte count.
   */
  private static final long MAX_APK_BYTES = 160L * 1024 * 1024;
  /**
   * 256 KiB copy buffer used by the download, the hashing and the session write.
   */
  private static final int BUFFER_BYTES = 256 * 1024;

  /**
   * Most recently constructed installer; the reference is weak so the installer of a destroyed
   * activity can be collected, and it is guarded by the class lock because reportInstallFailure
   * reads it from code that has only a Context.
   */
  private static WeakReference<AppUpdateInstaller> activeInstaller = new WeakReference<>(null);

  private final MainActivity activity;
  private final WebView web;
  /**
   * One thread runs downloads, hash checks and session commits, so they never overlap.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Set when a flow starts and cleared by fail, by commit's UI callback or once the permission
   * dialog is shown; start and resumePendingInstall do nothing while it is true. Volatile because
   * executor threads clear it too.
   */
  private volatile boolean busy;
  /**
   * When true the permission dialog has no Later button and cannot be dismissed; it is stored as
   * "forced" so a resumed install keeps it.
   */
  private boolean pendingForced;
  /**
   * Stored install errors are only pushed to the page after onPageReady sets this.
   */
  private volatile boolean webReady;

  AppUpdateInstaller(MainActivity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    synchronized (AppUpdateInstaller.class) {
      // Each new instance replaces the previous one as the target of reportInstallFailure.
      activeInstaller = new WeakReference<>(this);
    }
  }

  void onPageReady() {
    webReady = true;
    // Shows any install error that was recorded while the page was not ready.
    consumeInstallError();
  }

  void start(JSONObject manifest, boolean forced) {
    // Ignored while another flow runs or after the activity is destroyed.
    if (busy || activity.isDestroyed()) return;
    String downloadUrl = manifest.optString("downloadUrl", "");
    // Lowercased to match hex() output; a SHA-256 hex digest is exactly 64 characters, so any
    // other length is rejected below.
    String expectedSha256 = manifest.optString("sha256", "").toLowerCase(Locale.ROOT);
    String versionName = manifest.optString("versionName", "");
    if (downloadUrl.isEmpty() || expectedSha256.length() != 64) {
      showMessage("暂时无法获取正式安装包，请稍后再试。");
      return;
    }
    busy = true;
    pendingForced = forced;
    // The reuse check returns true after queuing its own hash check, so download only runs when no
    // matching cached file exists.
    if (!reuseVerifiedDownload(manifest, expectedSha256)) {
      notifyProgress("preparing", "正在准备 v" + versionName, "检查已下载进度…", 0);
      executor.execute(() -> download(manifest, downloadUrl, expectedSha256));
    }
  }

  /**
   * Returns true only when the stored versionCode and hash match the manifest and the stored path
   * is an existing file; any mismatch wipes the record and the file so a stale APK is not reused.
   * On a match the file is hashed again on the executor before installing.
   */
  private boolean reuseVerifiedDownload(JSONObject manifest, String expectedSha256) {
    SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String pendingPath = sp.getString("path", "");
    String pendingHash = sp.getString("sha256", "");
    int pendingVersion = sp.getInt("versionCode", 0);
    // An empty stored path gives null, which the check below treats as no cached file.
    File pendingFile = pendingPath.isEmpty() ? null : new File(pendingPath);
    if (pendingVersion != manifest.optInt("versionCode")
      || !expectedSha256.equalsIgnoreCase(pendingHash)
      || pendingFile == null
      || !pendingFile.isFile()) {
      clearPendingDownload(sp, pendingFile);
      return false;
    }
    notifyProgress("verifying", "安装包已下载", "正在校验，无需重新下载…", 100);
    executor.execute(() -> {
      try {
        if (!expectedSha256.equalsIgnoreCase(sha256(pendingFile)))
          throw new Exception("安装包校验失败，请重新检查更新。");
        // The permission check and dialog run on the UI thread.
        activity.runOnUiThread(() -> installOrRequestPermission(pendingFile, expectedSha256, pendingVersion));
      } catch (Exception error) {
        // A mismatch drops both the record and the file, so the next attempt downloads afresh.
        sp.edit().clear().apply();
        pendingFile.delete();
        fail(error.getMessage());
      }
    });
    return true;
  }

  /**
   * Continues an install only if the permission dialog's button set KEY_AWAITING_PERMISSION before
   * opening system settings. The flag is removed first, so a refusal does not bring the flow back
   * on every later resume.
   */
  void resumePendingInstall() {
    SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Pending install errors are delivered even when no install is waiting.
    consumeInstallError();
    if (busy || activity.isDestroyed() || !sp.getBoolean(KEY_AWAITING_PERMISSION, false)) return;
    sp.edit().remove(KEY_AWAITING_PERMISSION).apply();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      && !activity.getPackageManager().canRequestPackageInstalls()) {
      // The record and file are kept; percent 100 marks that the download is still available.
      failWithDownloadedPackage("未开启“允许安装未知应用”权限，点击重试后可重新设置。");
      return;
    }

    String path = sp.getString("path", "");
    String expectedSha256 = sp.getString("sha256", "");
    int expectedVersion = sp.getInt("versionCode", 0);
    if (path.isEmpty()) {
      fail("已下载的安装包不存在，请重新下载。");
      return;
    }
    File pending = new File(path);
    // 版本号不高于 33 的安装包不再安装，清理后告知页面
    if (expectedVersion <= 33) {
      clearPendingDownload(sp, pending);
      fail("已下载的安装包已失效，请重新检查更新。");
      return;
    }
    // The record is cleared because its file is gone.
    if (!pending.isFile()) {
      sp.edit().clear().apply();
      fail("已下载的安装包不存在，请重新下载。");
      return;
    }
    busy = true;
    // Restores the forced flag written by rememberVerifiedDownload.
    pendingForced = sp.getBoolean("forced", false);
    notifyProgress("verifying", "正在准备安装", "正在校验安装包…", 100);
    executor.execute(() -> {
      try {
        // Hashed again because the file may have changed while the user was in settings.
        if (!expectedSha256.equalsIgnoreCase(sha256(pending)))
          throw new Exception("安装包校验失败，请重新检查更新。");
        // The permission was confirmed above, so this goes straight to the install session.
        commit(pending);
      } catch (Exception e) {
        fail(e.getMessage());
      }
    });
  }

  /**
   * Deletes only a regular file; with a null or missing file only the preferences are cleared.
   */
  private void clearPendingDownload(SharedPreferences sp, File file) {
    sp.edit().clear().apply();
    if (file != null && file.isFile()) file.delete();
  }

  /**
   * Runs on the executor. Resumes a .part file with an HTTP Range request when one exists, hashes
   * the whole file (saved bytes first, then streamed bytes), requires the byte count to equal the
   * declared total and the digest to equal the manifest hash, and only then renames it to the
   * final .apk and records it.
   */
  private void download(JSONObject manifest, String downloadUrl, String expectedSha256) {
    HttpURLConnection connection = null;
    File downloadDir = null;
    File apkFile = null;
    File partialFile = null;
    try {
      URL allowed = new URL("https://updates.example");
      URL target = new URL(downloadUrl);
      // Only HTTPS URLs on the allowed host pass; anything else fails before a connection is
      // opened.
      if (!"https".equalsIgnoreCase(target.getProtocol())
        || !allowed.getHost().equalsIgnoreCase(target.getHost()))
        throw new Exception("更新地址校验失败。");
      downloadDir = new File(activity.getCacheDir(), "verified-updates");
      if (!downloadDir.exists() && !downloadDir.mkdirs())
        throw new Exception("无法创建更新缓存。");
      int versionCode = manifest.optInt("versionCode");
      // Both names include versionCode, so a partial file of another version is not resumed into
      // this one.
      apkFile = new File(downloadDir, "medcheck-" + versionCode + ".apk");
      partialFile = new File(downloadDir, "medcheck-" + versionCode + ".apk.part");
      // A leftover part longer than the limit cannot be a valid prefix, so it is removed before
      // resuming.
      if (partialFile.length() > MAX_APK_BYTES && !partialFile.delete())
        throw new Exception("无法清理异常下载进度。");
      long downloadedBytes = partialFile.isFile() ? partialFile.length() : 0;

      connection = (HttpURLConnection) target.openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(60000);
      // Redirects are not followed, so the body must come from the checked host; a 3xx status
      // fails below.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
      // Identity encoding keeps Content-Length and the Range offset in raw APK bytes.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Connection", "keep-alive");
      if (downloadedBytes > 0)
        connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
      int status = connection.getResponseCode();
      // 206 means the server honoured the Range. Example: 40 MB saved and a 206 with
      // Content-Length 60 MB gives totalBytes of 100 MB.
      boolean resumed = downloadedBytes > 0 && status == 206;
      long savedBytes = resumed ? downloadedBytes : 0;
      // A 200 answer to a ranged request carries the whole file, so counting restarts at zero and
      // the stream below opens without append, overwriting the part.
      if (status == 200 && downloadedBytes > 0) downloadedBytes = savedBytes = 0;
      if (status != 200 && status != 206) {
        // 416 means the saved offset is past the end the server accepts, so the part is dropped
        // and the next try starts from zero.
        if (status == 416) partialFile.delete();
        throw new Exception("下载失败（" + status + "）。");
      }
      long remainingBytes = connection.getContentLengthLong();
      long totalBytes = resumed ? downloadedBytes + remainingBytes : remainingBytes;
      // A missing Content-Length (-1) or a total above MAX_APK_BYTES is rejected.
      if (remainingBytes <= 0 || totalBytes <= 0 || totalBytes > MAX_APK_BYTES)
        throw new Exception("安装包大小异常。");

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The digest must take in the bytes already on disk before the new ones, or the final hash
      // would cover only the tail.
      if (resumed && downloadedBytes > 0) updateDigest(partialFile, digest);

      // Speed counts only bytes received in this request, measured from when it began.
      long lastSpeedBytes = savedBytes;
      long lastSpeedAt = System.currentTimeMillis();
      notifyDownloadProgress(savedBytes, totalBytes, 0);
      try (InputStream input = connection.getInputStream();
        OutputStream output = new FileOutputStream(partialFile, resumed)) {
        byte[] buffer = new byte[BUFFER_BYTES];
        int read;
        int lastPercent = -1;
        long lastProgressAt = 0;
        while ((read = input.read(buffer)) != -1) {
          downloadedBytes += read;
          // Checked before writing, so this chunk never pushes the part past the limit.
          if (downloadedBytes > MAX_APK_BYTES) throw new Exception("安装包超过大小限制。");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          // Example: 50,000,000 of 100,000,000 bytes gives 50; Math.min caps it if the server
          // sends more than it declared.
          int percent = (int) Math.min(100, downloadedBytes * 100 / totalBytes);
          long now = System.currentTimeMillis();
          // Progress is sent only when the whole percent changes and at least 350 ms have passed,
          // except that reaching 100 is sent at once.
          if (percent != lastPercent
            && (now - lastProgressAt >= 350 || percent == 100)) {
            // Average rate since the request began; Math.max avoids dividing by zero. Example:
            // 6,000,000 new bytes after 3,000 ms gives 2,000,000 B/s.
            long speed = (downloadedBytes - lastSpeedBytes) * 1000
              / Math.max(1, now - lastSpeedAt);
            notifyDownloadProgress(downloadedBytes, totalBytes, speed);
            lastPercent = percent;
            lastProgressAt = now;
          }
        }
      }
      if (downloadedBytes != totalBytes)
        throw new Exception("安装包下载不完整。");
      if (!expectedSha256.equalsIgnoreCase(hex(digest.digest())))
        throw new Exception("安装包校验失败，已阻止安装。");
      if (apkFile.exists() && !apkFile.delete())
        throw new Exception("无法替换旧的更新包。");
      // The .apk name is only given to a file that passed the hash check.
      if (!partialFile.renameTo(apkFile))
        throw new Exception("无法保存已校验的安装包。");
      final File verifiedFile = apkFile;
      // Recorded so a later start or resume can reuse the file without downloading it again.
      rememberVerifiedDownload(verifiedFile, expectedSha256, versionCode);
      notifyProgress("verifying", "下载完成", "安装包校验通过，正在唤起系统安装…", 100);
      activity.runOnUiThread(() -> installOrRequestPermission(verifiedFile, expectedSha256, versionCode));
    } catch (Exception e) {
      String message = e.getMessage() == null ? "更新失败，请稍后重试。" : e.getMessage();
      // 哈希/地址/大小问题说明分片可能已不可信；普通网络中断则保留分片供下次续传。
      boolean discardPartial = message.contains("校验")
        || message.contains("地址") || message.contains("大小")
        || message.contains("超过") || message.contains("异常");
      // Which failures discard the part is decided by keywords in the thrown message texts, so
      // editing a message changes this choice; an early end or an HTTP status error keeps the
      // part.
      if (discardPartial && partialFile != null) partialFile.delete();
      // Only a non-empty kept part earns the resume hint.
      if (!discardPartial && partialFile != null && partialFile.isFile() && partialFile.length() > 0)
        message += " 已保留下载进度，重新点击即可继续。";
      fail(message);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Feeds the whole file into the digest chunk by chunk without finishing it, so the caller can
   * keep updating it.
   */
  private void updateDigest(File file, MessageDigest digest) throws Exception {
    byte[] buffer = new byte[BUFFER_BYTES];
    int read;
    try (InputStream input = new FileInputStream(file)) {
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
  }

  private void notifyDownloadProgress(long downloadedBytes, long totalBytes, long speedBytesPerSecond) {
    // A zero total shows 0 percent instead of dividing by zero.
    int percent = totalBytes > 0 ? (int) Math.min(100, downloadedBytes * 100 / totalBytes) : 0;
    String message = "已下载 " + formatBytes(downloadedBytes) + " / " + formatBytes(totalBytes);
    if (speedBytesPerSecond > 0)
      message += " · " + formatBytes(speedBytesPerSecond) + "/s";
    notifyProgress("downloading", "正在下载更新", message, percent);
  }

  /**
   * Overwrites path, hash, versionCode and the current forced flag; other keys such as the
   * permission flag are left as they are.
   */
  private void rememberVerifiedDownload(File file, String sha256, int versionCode) {
    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("path", file.getAbsolutePath())
      .putString("sha256", sha256)
      .putInt("versionCode", versionCode)
      .putBoolean("forced", pendingForced)
      .apply();
  }

  /**
   * Records the file again so a later resume can find it. On Android 8.0 and later without the
   * unknown-sources permission it shows a dialog instead of installing, clears busy once the
   * dialog is shown, and the install continues only through resumePendingInstall.
   */
  private void installOrRequestPermission(File apkFile, String sha256, int versionCode) {
    if (activity.isDestroyed()) return;
    rememberVerifiedDownload(apkFile, sha256, versionCode);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      && !activity.getPackageManager().canRequestPackageInstalls()) {
      notifyProgress("permission", "允许安装应用更新", "在系统页面开启权限后，返回应用会自动继续。", 100);
      AlertDialog.Builder permission = new AlertDialog.Builder(activity)
        .setTitle("允许安装应用更新")
        .setMessage("安卓需要你允许“用药打卡”安装本次更新。打开系统页面允许后，返回应用即会继续。")
        .setPositiveButton("去允许", (dialog, which) -> {
          // Set before leaving for settings so resumePendingInstall knows to continue on return.
          activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_AWAITING_PERMISSION, true).apply();
          Intent authorize = new Intent(
            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
            Uri.parse("package:" + activity.getPackageName())
          );
          try {
            activity.startActivity(authorize);
          } catch (Exception e) {
            // If the settings page cannot open, the flag is removed so a later resume does not
            // continue the install.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit().remove(KEY_AWAITING_PERMISSION).apply();
            failWithDownloadedPackage("无法打开系统安装权限页，请在手机设置中允许本应用安装更新。");
          }
        });
      // A forced update gets no Later button, and the two calls below also block Back and outside
      // taps.
      if (!pendingForced) {
        permission.setNegativeButton("稍后", (dialog, which) ->
          failWithDownloadedPackage("本次没有安装，已下载的安装包会保留，点击重试即可继续。"));
      }
      AlertDialog dialog = permission.create();
      dialog.setCancelable(!pendingForced);
      dialog.setCanceledOnTouchOutside(!pendingForced);
      dialog.show();
      busy = false;
      return;
    }
    executor.execute(() -> {
      try {
        commit(apkFile);
      } catch (Exception e) {
        fail(e.getMessage());
      }
    });
  }

  /**
   * Runs on the executor. Streams the verified file into a full-install session for this app's own
   * package and commits it; the outcome arrives later as a broadcast to UpdateInstallReceiver. Any
   * failure abandons the session and rethrows so the caller reports it through fail.
   */
  private void commit(File apkFile) throws Exception {
    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove(KEY_AWAITING_PERMISSION).remove(KEY_INSTALL_ERROR).apply();
    notifyProgress("installing", "准备安装", "正在把安装包交给安卓系统…", 100);
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL
    );
    params.setAppPackageName(activity.getPackageName());
    int sessionId = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      // 写入流必须在提交会话前关闭
      try (InputStream input = new FileInputStream(apkFile);
        OutputStream output = session.openWrite("app.apk", 0, apkFile.length())) {
        byte[] buffer = new byte[BUFFER_BYTES];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        // fsync flushes the written bytes to storage before the stream is closed and the session
        // committed.
        session.fsync(output);
      }
      Intent result = new Intent(activity, UpdateInstallReceiver.class)
        .setAction(UpdateInstallReceiver.ACTION);
      // From Android 12 a PendingIntent must state its mutability; mutable lets the installer add
      // its status extras to the broadcast.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        : PendingIntent.FLAG_UPDATE_CURRENT;
      PendingIntent callback = PendingIntent.getBroadcast(
        activity,
        sessionId,
        result,
        flags
      );
      session.commit(callback.getIntentSender());
    } catch (Exception e) {
      try {
        installer.abandonSession(sessionId);
      } catch (Exception ignored) {
      }
      throw e;
    }
    activity.runOnUiThread(() -> {
      notifyProgress("installing", "安装包已就绪", "请按系统提示确认安装", 100);
      Toast.makeText(activity, "下载完成，请按系统提示确认安装", Toast.LENGTH_LONG).show();
      // Cleared once the commit call returns; the user's confirmation and the result come later
      // through the broadcast.
      busy = false;
    });
  }

  private String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    updateDigest(file, digest);
    return hex(digest.digest());
  }

  private static String hex(byte[] bytes) {
    StringBuilder result = new StringBuilder(bytes.length * 2);
    for (byte current : bytes) {
      // Masking maps a signed byte to 0–255, so -1 prints as ff rather than a negative value.
      result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
    }
    return result.toString();
  }

  private static String formatBytes(long bytes) {
    // Example: 5,242,880 bytes gives 5.0 MB, 1,536 gives 2 KB after rounding, 500 gives 500 B.
    if (bytes >= 1024 * 1024)
      return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576f);
    if (bytes >= 1024)
      return String.format(Locale.ROOT, "%.0f KB", bytes / 1024f);
    return bytes + " B";
  }

  /**
   * Can be called from any thread: the JSON is built here and the script runs on the UI thread.
   * The page function is called only if it exists, percent is clamped to 0–100, and JSON errors
   * are swallowed so a progress report never interrupts a flow.
   */
  void notifyProgress(String phase, String title, String message, int percent) {
    try {
      JSONObject event = new JSONObject()
        .put("phase", phase)
        .put("title", title)
        .put("message", message)
        .put("percent", Math.max(0, Math.min(100, percent)));
      String json = event.toString();
      activity.runOnUiThread(() -> {
        if (activity.isDestroyed()) return;
        web.evaluateJavascript(
          "window.onAppUpdateProgress && window.onAppUpdateProgress(" + json + ")",
          null
        );
      });
    } catch (Exception ignored) {
    }
  }

  private void fail(String message) {
    fail(message, 0);
  }

  private void failWithDownloadedPackage(String message) {
    fail(message, 100);
  }

  /**
   * Each failure report ends here, clearing busy so a new start is accepted; a null or empty
   * message gets the generic text.
   */
  private void fail(String message, int percent) {
    busy = false;
    notifyProgress(
      "error",
      "更新没有完成",
      message == null || message.isEmpty() ? "请稍后重新尝试。" : message,
      percent
    );
  }

  private void showMessage(String message) {
    notifyProgress("error", "暂时无法更新", message, 0);
  }

  /** 记录安装失败，并在页面就绪时交给 WebView 显示。 */
  static void reportInstallFailure(Context context, String message, boolean invalidatePackage) {
    // With invalidatePackage the whole record is dropped and the file deleted; otherwise the
    // package stays for a retry. The error is stored first so it lasts until a page is ready, then
    // delivered at once if an installer is registered.
    SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Read before the editor clears the record, so the file can still be deleted afterwards.
    String path = sp.getString("path", "");
    SharedPreferences.Editor editor = sp.edit();
    if (invalidatePackage) editor.clear();
    editor.putString(KEY_INSTALL_ERROR, message).remove(KEY_AWAITING_PERMISSION).apply();
    if (invalidatePackage && !path.isEmpty()) new File(path).delete();
    AppUpdateInstaller installer;
    synchronized (AppUpdateInstaller.class) { installer = activeInstaller.get(); }
    if (installer != null) installer.consumeInstallError();
  }

  /**
   * Delivers the stored error once and removes it, reporting 100 percent when the downloaded file
   * still exists, the same as failWithDownloadedPackage.
   */
  private void consumeInstallError() {
    if (!webReady || activity.isDestroyed()) return;
    SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String message = sp.getString(KEY_INSTALL_ERROR, "");
    if (message.isEmpty()) return;
    String path = sp.getString("path", "");
    boolean keepPackage = !path.isEmpty() && new File(path).isFile();
    sp.edit().remove(KEY_INSTALL_ERROR).apply();
    fail(message, keepPackage ? 100 : 0);
  }

  /**
   * Stops pushes to the page, unregisters this instance only if it is still the active one, and
   * interrupts any running executor task.
   */
  void destroy() {
    webReady = false;
    synchronized (AppUpdateInstaller.class) {
      if (activeInstaller.get() == this) activeInstaller.clear();
    }
    executor.shutdownNow();
  }
}
