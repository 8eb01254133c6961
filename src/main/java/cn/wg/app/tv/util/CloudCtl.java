/*
 * Regularly posts this device's id, app version and local billing state to a remote endpoint. It
 * stores the reply in the "cloud" preferences, which BillingManager reads through isBanned and
 * cloudRemainingMs. start must run first: it records the version and schedules reportOnce on one
 * background thread. reportSoon queues on that same executor, so it does nothing before start.
 * Each reply with code 0 overwrites the ban flag, the cloud expiry converted to the local clock,
 * and the last-success time. A logout command clears local time through BillingManager and sends a
 * second report at once.
 */
package cn.wg.app.tv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import cn.wg.app.tv.App;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 云端管控中枢。
 *
 * <p>启动后每 {@link #REPORT_INTERVAL_SEC} 秒向云端上报：
 * <ul>
 *   <li>device_id  (与 BillingManager 同一个)</li>
 *   <li>ver        (App 版本号)</li>
 *   <li>state      (active / expired，按本地授权)</li>
 *   <li>local_remain 本地剩余秒数</li>
 * </ul>
 *
 * <p>云端返回 (code == 0 时才采用):
 * <ul>
 *   <li>banned            — 1 表示封禁，BillingManager.isActive() 强制 false</li>
 *   <li>server_time       — 云端当前 unix 秒，用于计算 cloud_expire_local 的偏移</li>
 *   <li>cloud_expire_at   — 云端下发的到期时间 (unix 秒), 0 = 未开通 / 已耗尽</li>
 *   <li>cmd               — 控制指令: logout=清零本地授权</li>
 * </ul>
 */
public final class CloudCtl {

    private static final String SP_NAME         = "cloud";
    private static final String KEY_BANNED      = "banned";
    /**
     * Stored already shifted to the local clock, so readers compare it directly with
     * currentTimeMillis; 0 means no cloud window.
     */
    private static final String KEY_CLOUD_EXPIRE_LOCAL = "cloud_expire_local"; // unix ms (本地）
    /**
     * Stays 0 until the first accepted reply; isBanned and policyFresh depend on it.
     */
    private static final String KEY_LAST_OK     = "last_success_ms";

    /** 上报间隔（秒）。 */
    public static final long REPORT_INTERVAL_SEC = 5L;

    private static final String URL_REPORT = "https://cloud-api.example/cloud/api.php";

    /**
     * A single-thread executor, so reports never run at the same time.
     */
    private static volatile ScheduledExecutorService sExec;
    private static volatile String sVer = "";

    private CloudCtl() {}

    public static void start(Context ctx) {
        if (sExec != null) return;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // The version stays "" if the package lookup fails.
            sVer = pi.versionName != null ? pi.versionName : "";
        } catch (Throwable ignored) { }
        sExec = Executors.newSingleThreadScheduledExecutor();
        // First run after 1 s, then every REPORT_INTERVAL_SEC. Exceptions are caught inside run
        // because one escaping a scheduled task would cancel all later runs.
        sExec.scheduleAtFixedRate(new Runnable() {
            public void run() { try { reportOnce(App.ctx()); } catch (Throwable ignored) {} }
        }, 1L, REPORT_INTERVAL_SEC, TimeUnit.SECONDS);
    }

    /** 立刻异步上报一次。 */
    public static void reportSoon() {
        if (sExec == null) return;
        // Runs on the same thread, so it waits behind any report already in progress.
        sExec.execute(new Runnable() {
            public void run() { try { reportOnce(App.ctx()); } catch (Throwable ignored) {} }
        });
    }

    private static void reportOnce(Context ctx) throws Exception {
        reportOnce(ctx, true);
    }

    /**
     * The follow-up report after a logout passes false, so a repeated logout command cannot
     * recurse.
     */
    private static void reportOnce(Context ctx, boolean allowLogout) throws Exception {
        long remainSec = BillingManager.localRemainingMs() / 1000L;
        String state;
        boolean playable = BillingManager.isActiveIgnoringCloud();
        state = playable ? "active" : "expired";

        FormBody body = new FormBody.Builder()
                .add("device_id", BillingManager.deviceId())
                .add("ver", sVer)
                .add("state", state)
                .add("local_remain", String.valueOf(remainSec))
                .build();

        Request req = new Request.Builder().url(URL_REPORT).post(body).build();
        Response resp = App.http().newCall(req).execute();
        String text = resp.body() != null ? resp.body().string() : "";
        // The HTTP status is not examined; the JSON code field alone decides whether the reply is
        // used.
        resp.close();

        // Malformed text throws out of reportOnce into the runnable's catch, leaving the stored
        // values unchanged.
        JsonObject json = new JsonParser().parse(text).getAsJsonObject();
        if (!json.has("code") || json.get("code").isJsonNull()
                || json.get("code").getAsInt() != 0) {
            return; // 服务端报错不污染判定
        }

        // Missing or null fields default to not banned, 0 and "".
        boolean banned = json.has("banned") && !json.get("banned").isJsonNull()
                && json.get("banned").getAsInt() == 1;
        long serverTimeSec = json.has("server_time") && !json.get("server_time").isJsonNull()
                ? json.get("server_time").getAsLong() : 0L;
        long expireAtSec   = json.has("cloud_expire_at") && !json.get("cloud_expire_at").isJsonNull()
                ? json.get("cloud_expire_at").getAsLong() : 0L;
        String cmd = json.has("cmd") && !json.get("cmd").isJsonNull()
                ? json.get("cmd").getAsString() : "";

        // 把云端时间戳换算到本地 epoch ms：offsetMs = local_now - server_time*1000
        // → 本地到期时刻 = expire*1000 + offsetMs
        long cloudExpireLocalMs = 0L;
        // Example: server_time=1000 s with the local clock at 1,002,000 ms gives an offset of 2000
        // ms; cloud_expire_at=4600 then gives 4,602,000 ms, 3600 s from now locally. If either
        // field is 0, the window becomes 0.
        if (expireAtSec > 0 && serverTimeSec > 0) {
            long offsetMs = System.currentTimeMillis() - serverTimeSec * 1000L;
            cloudExpireLocalMs = expireAtSec * 1000L + offsetMs;
        }

        // Written on every accepted reply, so a reply without an expiry clears the cloud window.
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_BANNED, banned ? 1 : 0)
                .putLong(KEY_CLOUD_EXPIRE_LOCAL, cloudExpireLocalMs)
                .putLong(KEY_LAST_OK, System.currentTimeMillis())
                .apply();

        // cmd=logout → 清零本地授权
        if (allowLogout && "logout".equals(cmd)) {
            // Local time is cleared before the second report, so the server immediately sees
            // "expired" with 0 remaining.
            BillingManager.revokeLocal();
            reportOnce(ctx, false); // 立即重报一次
        }
    }

    private static SharedPreferences sp() {
        return App.ctx().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isBanned() {
        // Before any accepted reply, the device is never treated as banned.
        if (sp().getLong(KEY_LAST_OK, 0) == 0) {
            // 从未成功同步过时不视为封禁
            return false;
        }
        return sp().getInt(KEY_BANNED, 0) == 1;
    }

    public static long cloudExpireLocalMs() {
        return sp().getLong(KEY_CLOUD_EXPIRE_LOCAL, 0L);
    }

    public static long cloudRemainingMs() {
        // Clamped at 0, like localRemainingMs; also 0 when nothing is stored.
        long left = cloudExpireLocalMs() - System.currentTimeMillis();
        return left > 0 ? left : 0;
    }

    /** 最近一次成功同步是否在 15 秒之内。 */
    public static boolean policyFresh() {
        // The 15 s window covers about three 5 s reports. Before any accepted reply the stored
        // time is 0, so this is false.
        return System.currentTimeMillis() - sp().getLong(KEY_LAST_OK, 0L) < 15_000L;
    }
}
