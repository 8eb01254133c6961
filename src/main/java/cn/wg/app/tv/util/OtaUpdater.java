/*
 * Checks a remote endpoint for a newer app build, asks the user, downloads the APK and hands it to
 * the system installer. checkForUpdate sends the installed version name and code, parses the JSON
 * reply on an OkHttp worker thread and delivers the outcome to UpdateCallback on the main thread
 * through sMain. The caller then passes the description and URL to showUpdateDialog, which can
 * skip a soft prompt for a URL the user already postponed, kept in the "ota" SharedPreferences.
 * Accepting starts downloadAndInstall, which writes a temporary file, checks its length, header
 * bytes and size, moves it into place and calls installApk on the main thread.
 */
package cn.wg.app.tv.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import cn.wg.app.tv.App;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OTA 客户端更新器
 * - 请求更新接口，判断是否有新版本
 * - 有新版本弹框提示，带【立即更新】和【稍后】两个按钮
 * - 点击【立即更新】后弹出进度对话框，后台下载 APK
 * - 下载完成后弹出系统安装器
 * - 记录上次提示过的下载地址，避免同一个版本反复弹窗
 */
public class OtaUpdater {

    /**
     * Base endpoint; checkForUpdate adds the ver and code query parameters to it by plain string
     * concatenation.
     */
    private static final String UPDATE_URL = "https://update.example/api/update";
    private static final String SP_NAME = "ota";
    /**
     * Holds the download URL the user postponed with the Later button; showUpdateDialog compares
     * against it only when soft is true.
     */
    private static final String SP_KEY_LAST_URL = "last_update_url";
    /**
     * Main-looper handler: OkHttp callbacks run on background threads, so every UpdateCallback
     * call and every dialog change is posted through it.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /** 检查更新结果回调 */
    public interface UpdateCallback {
        /** 有新版本，需要弹框提示 */
        void onUpdateAvailable(String description, String downloadUrl);
        /** 当前已是最新版本 */
        void onUpToDate();
        /** 检查失败（网络错误等） */
        void onError(Exception e);
    }

    /** 发起检查（后台线程运行，回调在主线程） */
    public static void checkForUpdate(final UpdateCallback cb) {
        // Uses the App.http() client unchanged, while the download builds its own variant with
        // other timeouts and no cache.
        OkHttpClient http = App.http();
        String verName = getAppVersionName();
        int verCode = getAppVersionCode();
        // Example: version name 1.2.0 and code 12 give the query ?ver=1.2.0&code=12.
        String url = UPDATE_URL + "?ver=" + verName + "&code=" + verCode;

        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", "WGTV/" + verName + " (Android TV)")
                .build();

        // enqueue returns at once; the request runs on OkHttp's dispatcher, and each outcome is
        // posted to sMain before cb is touched.
        http.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, final IOException e) {
                sMain.post(new Runnable() {
                    @Override public void run() { cb.onError(e); }
                });
            }

            // Any failure here, such as a body that is not JSON or a code field that is not a
            // number, lands in the catch and reaches cb as onError instead of escaping on the
            // dispatcher thread.
            @Override public void onResponse(Call call, Response resp) throws IOException {
                try {
                    // A missing body becomes an empty string, which parseUpdateResponse treats as
                    // no update rather than as an error.
                    final String body = resp.body() != null ? resp.body().string() : "";
                    final String[] result = parseUpdateResponse(body);
                    sMain.post(new Runnable() {
                        @Override public void run() {
                            if (result == null) {
                                cb.onUpToDate();
                            } else {
                                // Index 1 is msg and index 2 is download_url, in the order
                                // parseUpdateResponse builds the array.
                                cb.onUpdateAvailable(result[1], result[2]);
                            }
                        }
                    });
                } catch (final Throwable t) {
                    sMain.post(new Runnable() {
                        @Override public void run() {
                            // Throwables that are not Exceptions are wrapped so the callback only
                            // ever receives an Exception.
                            cb.onError(t instanceof Exception ? (Exception) t : new RuntimeException(t));
                        }
                    });
                }
            }
        });
    }

    /** 解析响应 JSON，返回 {code, msg, download_url} 或 null（无更新） */
    private static String[] parseUpdateResponse(String json) {
        // An empty body means up to date, not an error.
        if (json == null || json.length() == 0) return null;
        // A body that is not a JSON object throws here; checkForUpdate catches it and reports
        // onError.
        JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
        // A missing code defaults to -1, so only an explicit 0 counts as an available update.
        int code = obj.has("code") ? obj.get("code").getAsInt() : -1;
        if (code != 0) {
            // 0 表示有新版本；其他值表示无需更新
            return null;
        }
        // Example: {"code":0,"msg":"fixes","download_url":"U"} yields {"0","fixes","U"}; a missing
        // msg becomes an empty string, which the dialog replaces with its default text.
        String msg = obj.has("msg") ? obj.get("msg").getAsString() : "";
        String url = obj.has("download_url") ? obj.get("download_url").getAsString() : "";
        // Even with code 0, a missing or empty download_url is reported as up to date, so callers
        // never receive an empty URL.
        if (TextUtils.isEmpty(url)) return null;
        return new String[]{String.valueOf(code), msg, url};
    }

    /**
     * 显示更新提示弹框
     * - 【立即更新】→ 跳到下载
     * - 【稍后】    → 记录该 URL 作为"已提示过的"，下次同版本不再弹
     */
    public static void showUpdateDialog(final Activity activity, String description,
                                        final String downloadUrl, boolean soft) {
        // 如果之前已经用过该地址提示过了且此次不是强制更新，跳过
        if (soft) {
            // Same preferences file and key that the Later button writes below.
            SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            String last = sp.getString(SP_KEY_LAST_URL, "");
            // Exact string match: a release served under a new URL prompts again, while the
            // postponed URL stays silent for soft prompts.
            if (downloadUrl.equals(last)) {
                return;
            }
        }

        // Failures while building or showing the dialog, for example an activity window that is no
        // longer valid, are swallowed so the prompt never crashes the caller.
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("发现新版本")
                    .setMessage(TextUtils.isEmpty(description) ? "有可用更新" : description)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // Accepting does not store the URL, so if the download fails the
                            // prompt can appear again on the next check.
                            downloadAndInstall(activity, downloadUrl);
                        }
                    })
                    .setNegativeButton("稍后", new DialogInterface.OnClickListener() {
                        // Only this button records the URL; with setCancelable(false) the dialog
                        // cannot be left by Back without choosing one of the two buttons.
                        @Override public void onClick(DialogInterface d, int w) {
                            // 记录该版本已提示过，下次不再弹
                            activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                                    .edit()
                                    .putString(SP_KEY_LAST_URL, downloadUrl)
                                    .apply();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Throwable ignore) {}
    }

    /** 下载 APK 并安装（带进度对话框） */
    public static void downloadAndInstall(final Activity activity, String downloadUrl) {
        // 1. 显示进度对话框
        final AlertDialog progressDlg = new AlertDialog.Builder(activity)
                .setTitle("正在下载更新")
                .setMessage("请勿关闭应用…")
                .setCancelable(false)
                .show();

        // 2. 构造下载请求（不使用磁盘缓存）
        OkHttpClient dlHttp = App.http().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .cache(null)
                .build();
        // The client built above keeps App.http() settings but has a 15 s connect and 60 s read
        // timeout and no HTTP cache; the request itself carries no extra headers.
        Request req = new Request.Builder().url(downloadUrl).build();
        dlHttp.newCall(req).enqueue(new Callback() {
            // Transport failure: the progress dialog is closed first, then the message is shown;
            // both steps are guarded because the activity may be gone when the post runs.
            @Override public void onFailure(Call call, final IOException e) {
                sMain.post(new Runnable() {
                    @Override public void run() {
                        try { progressDlg.dismiss(); } catch (Throwable ue) {}
                        try {
                            new AlertDialog.Builder(activity)
                                    .setTitle("下载失败")
                                    .setMessage(e.getMessage() != null ? e.getMessage() : "网络错误")
                                    .setPositiveButton("确定", null)
                                    .show();
                        } catch (Throwable te) {}
                    }
                });
            }

            // Runs on an OkHttp worker thread, so all file I/O happens here and only dialog work
            // is posted to sMain. Every failure from the status check to the move goes to the
            // catch, which removes the partial file and reports the message.
            @Override public void onResponse(Call call, Response response) {
                File cacheDir = activity.getCacheDir();
                // Fixed names in the app cache dir, so each download replaces the previous
                // update.apk.
                final File targetFile = new File(cacheDir, "update.apk");
                final File tmpFile = new File(cacheDir, "update.apk.tmp");
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    // Non-2xx statuses become an IOException, so the user sees them as download
                    // failures with the status code.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length, and the completeness
                    // check below is then skipped.
                    long total = response.body().contentLength();
                    is = response.body().byteStream();
                    // 写到临时文件，完整性校验后再 rename
                    if (tmpFile.exists()) tmpFile.delete();
                    // Deleting the old target before writing means a failed download leaves no
                    // earlier update.apk behind.
                    if (targetFile.exists()) targetFile.delete();
                    fos = new FileOutputStream(tmpFile);
                    byte[] b = new byte[8192];  // 8KB 缓冲
                    int r;
                    long totalRead = 0;
                    // Reads to end of stream, counting bytes for the length and size checks that
                    // follow.
                    while ((r = is.read(b)) != -1) {
                        fos.write(b, 0, r);
                        totalRead += r;
                    }
                    fos.flush();
                    // sync pushes the bytes to storage before the file is reopened for checking
                    // and then moved.
                    fos.getFD().sync();
                    fos.close();
                    // Setting fos and is to null keeps the catch block from closing them a second
                    // time.
                    fos = null;
                    is.close();
                    is = null;

                    // 关键校验：实际字节 == Content-Length（如果服务端给了）
                    if (total > 0 && totalRead != total) {
                        // Example: a Content-Length of 5000000 with 4800000 bytes read reports
                        // 4800000/5000000 and discards the file.
                        throw new IOException("下载不完整 " + totalRead + "/" + total);
                    }

                    // APK 是 zip 文件，前 4 字节应该是 PK 50 4B 03 04
                    FileInputStream verify = new FileInputStream(tmpFile);
                    byte[] magic = new byte[4];
                    int got = 0;
                    // Loops because one read may return fewer than 4 bytes; a file shorter than 4
                    // bytes leaves got below 4 and fails the check.
                    while (got < 4) {
                        int n = verify.read(magic, got, 4 - got);
                        if (n == -1) break;
                        got += n;
                    }
                    verify.close();
                    boolean isApkMagic = (got == 4
                            && magic[0] == 0x50 && magic[1] == 0x4B
                            && magic[2] == 0x03 && magic[3] == 0x04);
                    if (!isApkMagic) {
                        throw new IOException("文件不是有效的 APK");
                    }

                    // 再检查大小（最小 100KB）
                    if (totalRead < 100 * 1024) {
                        // Anything under 102400 bytes is rejected even when the header bytes
                        // matched.
                        throw new IOException("文件过小 " + totalRead + " 字节");
                    }

                    // rename 到最终位置
                    boolean moved = tmpFile.renameTo(targetFile);
                    // renameTo reports failure by returning false rather than throwing; the copy
                    // path then removes the temporary file itself.
                    if (!moved) {
                        // 跨分区等情况 renameTo 失败，用手动复制
                        copyFile(tmpFile, targetFile);
                        tmpFile.delete();
                    }

                    // The installer is started on the main thread, after the progress dialog is
                    // closed.
                    sMain.post(new Runnable() {
                        @Override public void run() {
                            try { progressDlg.dismiss(); } catch (Throwable ue) {}
                            installApk(activity, targetFile);
                        }
                    });
                } catch (final Throwable t) {
                    // Cleanup closes the streams and the response, then removes the partial
                    // temporary file before the error is shown.
                    try { if (fos != null) fos.close(); } catch (IOException ie) {}
                    try { if (is != null) is.close(); } catch (IOException ie) {}
                    try { response.close(); } catch (Throwable ce) {}
                    try { tmpFile.delete(); } catch (Throwable de) {}
                    sMain.post(new Runnable() {
                        @Override public void run() {
                            try { progressDlg.dismiss(); } catch (Throwable ue) {}
                            try {
                                new AlertDialog.Builder(activity)
                                        .setTitle("下载失败")
                                        .setMessage(t.getMessage() != null ? t.getMessage() : "未知错误")
                                        .setPositiveButton("确定", null)
                                        .show();
                            } catch (Throwable te) {}
                        }
                    });
                }
            }
        });
    }

    /** 启动系统安装器 + 全路径权限兜底 */
    private static void installApk(Activity activity, File apk) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the installer run in its own task.
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a provider declared as package name plus
                // ".fileprovider" whose paths cover the cache dir; otherwise getUriForFile throws
                // and the catch shows the install error.
                Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", apk);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // 老机型（Android 7.0 以下）：file:// 协议 + 路径权限
                apk.setReadable(true, false);
                File dir = apk.getParentFile();
                // Makes up to four ancestor directories world-readable and traversable so the
                // installer, running as another app, can reach the file inside the private cache
                // dir.
                for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParentFile()) {
                    dir.setExecutable(true, false);
                    dir.setReadable(true, false);
                }
                install.setDataAndType(
                        Uri.fromFile(apk),
                        "application/vnd.android.package-archive");
            }
            // If no activity can handle the intent, startActivity throws and the catch below shows
            // the error dialog.
            activity.startActivity(install);
        } catch (final Throwable t) {
            try {
                new AlertDialog.Builder(activity)
                        .setTitle("安装失败")
                        .setMessage(t.getMessage() != null ? t.getMessage() : "无法启动安装器")
                        .setPositiveButton("确定", null)
                        .show();
            } catch (Throwable te) {}
        }
    }

    /** 复制文件（renameTo 跨分区失败时用） */
    private static void copyFile(File src, File dst) throws IOException {
        // Overwrites dst; the sync in the try pushes the copy to storage before the caller deletes
        // the source.
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        try {
            byte[] b = new byte[8192];
            int r;
            while ((r = in.read(b)) != -1) out.write(b, 0, r);
            out.flush();
            out.getFD().sync();
        } finally {
            try { in.close(); } catch (IOException ig) {}
            try { out.close(); } catch (IOException ig) {}
        }
    }

    /**
     * versionName of the installed package, or "unknown" when the lookup fails.
     */
    private static String getAppVersionName() {
        try {
            return App.ctx().getPackageManager()
                    .getPackageInfo(App.ctx().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /**
     * versionCode of the installed package, or 0 when the lookup fails.
     */
    private static int getAppVersionCode() {
        try {
            return App.ctx().getPackageManager()
                    .getPackageInfo(App.ctx().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
