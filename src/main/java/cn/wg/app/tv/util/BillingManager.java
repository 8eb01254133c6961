/*
 * Decides whether the app may be used by combining a cloud expiry, read through CloudCtl, with a
 * local expiry kept in the "billing" SharedPreferences. isActive, remainingMs and source all
 * prefer the cloud window and fall back to the local one. In isActive only, a cloud ban overrides
 * both. tick is meant to be called repeatedly: while the cloud window or a ban is in force, it
 * pushes the local deadline forward so local time is not spent. grantHours extends the local
 * deadline and revokeLocal clears it. gate and enforce send an Activity to PayActivity once access
 * is gone.
 */
package cn.wg.app.tv.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import cn.wg.app.tv.App;
import cn.wg.app.tv.ui.PayActivity;

import java.util.Locale;
import java.util.UUID;

/**
 * 计费 / 权限中枢。
 *
 * <p>权限来源有两个：
 * <ul>
 *   <li>云端：{@link CloudCtl} 同步下来的 {@code cloud_expire_local} (本地 epoch ms)。</li>
 *   <li>本地：SharedPreferences 中的 {@code expire_at}。</li>
 * </ul>
 * 云端封禁时一律无权限；否则任一来源未到期即有权限。
 */
public final class BillingManager {

    /**
     * All billing state lives in one private preferences file; expire_at is an epoch-ms deadline,
     * and 0 means never granted or revoked.
     */
    private static final String SP_NAME = "billing";
    private static final String KEY_EXPIRE_AT = "expire_at";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Pack sizes in hours; priceOf multiplies by PRICE_PER_HOUR, so the 24-hour pack costs 12.00.
     */
    public static final int[] PACK_HOURS = {1, 2, 5, 10, 24};
    public static final double PRICE_PER_HOUR = 0.5;
    public static final long CHECK_INTERVAL_MS = 1000L;

    private BillingManager() {}

    private static SharedPreferences sp() {
        return App.ctx().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    // ───────── 设备 ID ─────────

    public static String deviceId() {
        // The id is created once and cached, so later calls return the stored value even if
        // ANDROID_ID changes; the "A" or "U" prefix shows whether it came from ANDROID_ID or from
        // a random UUID.
        SharedPreferences s = sp();
        String id = s.getString(KEY_DEVICE_ID, "");
        if (!TextUtils.isEmpty(id)) return id;

        try {
            String android = Settings.Secure.getString(
                    App.ctx().getContentResolver(), Settings.Secure.ANDROID_ID);
            // One specific ANDROID_ID value is rejected along with empty, so that case falls
            // through to a random id.
            if (!TextUtils.isEmpty(android) && !"9774d56d682e549c".equals(android)) {
                id = "A" + android;
            }
        } catch (Throwable ignored) { }
        // Reached when ANDROID_ID was empty, rejected or threw on read; the UUID has its dashes
        // removed, giving 32 hex characters.
        if (TextUtils.isEmpty(id)) {
            id = "U" + UUID.randomUUID().toString().replace("-", "");
        }
        s.edit().putString(KEY_DEVICE_ID, id).apply();
        return id;
    }

    // ───────── 权限查询 ─────────

    /** 本地 expire_at 的只读访问。 */
    public static long expireAt() {
        return sp().getLong(KEY_EXPIRE_AT, 0L);
    }

    /** 是否已被云端封禁。 */
    public static boolean isBanned() {
        return CloudCtl.isBanned();
    }

    /** 本地剩余毫秒。 */
    public static long localRemainingMs() {
        // Clamped at 0 so callers can simply test > 0; an unset expire_at of 0 gives a large
        // negative difference that becomes 0.
        long left = expireAt() - System.currentTimeMillis();
        return left > 0 ? left : 0;
    }

    /**
     * Local-only check; CloudCtl reports it as the device state, so the report does not depend on
     * the previous cloud answer.
     */
    public static boolean isActiveIgnoringCloud() {
        return localRemainingMs() > 0;
    }

    /** 云端剩余毫秒。 */
    public static long cloudRemainingMs() {
        return CloudCtl.cloudRemainingMs();
    }

    /**
     * 权限判定：
     * <ul>
     *   <li>云端 banned=1 → 无权限 (不读本地 expire)。</li>
     *   <li>否则用云端剩余；云端为 0 时退到本地 expire。</li>
     * </ul>
     */
    public static boolean isActive() {
        // The ban is checked first, so a banned device is denied even with cloud or local time
        // left.
        if (isBanned()) return false;
        long cloud = cloudRemainingMs();
        if (cloud > 0) return true;
        return localRemainingMs() > 0;
    }

    /** UI 倒计时用：云端剩余 &gt; 0 时返回云端剩余，否则返回本地剩余。 */
    public static long remainingMs() {
        // Unlike isActive there is no ban check, so a banned device still shows its remaining
        // time.
        long cloud = cloudRemainingMs();
        return cloud > 0 ? cloud : localRemainingMs();
    }

    /** 当前授权来源：cloud / local / none。 */
    public static String source() {
        // Same order as remainingMs: the cloud wins whenever both windows are open.
        if (cloudRemainingMs() > 0) return "cloud";
        if (localRemainingMs() > 0) return "local";
        return "none";
    }

    // ───────── 倒计时推进 ─────────

    private static long sLastTickMs = 0L;
    /**
     * Both fields start empty in each process, so the first tick only records a baseline and never
     * extends the expiry.
     */
    private static boolean sLastFrozen = false;

    /**
     * 封禁或云端授权有效期间视为"冻结"：连续两次冻结的 tick 之间，
     * 本地 expire_at 按流逝时间 (小于 60s 的间隔) 向后顺延，不消耗本地时长。
     */
    public static void tick() {
        long nowMs = System.currentTimeMillis();
        boolean frozen = isBanned() || cloudRemainingMs() > 0;

        // Both this tick and the previous one must be frozen, so the interval in which freezing
        // starts or ends is still charged to local time.
        if (sLastTickMs > 0 && sLastFrozen && frozen) {
            long dt = nowMs - sLastTickMs;
            // Gaps of 60 s or more, and a clock moving backwards, are not credited. Example:
            // expire_at = T, with two frozen ticks 1000 ms apart, becomes T+1000, keeping
            // localRemainingMs constant.
            if (dt > 0 && dt < 60_000L) {
                long e = expireAt();
                // Only an existing grant is extended; an expire_at of 0 stays 0.
                if (e > 0) sp().edit().putLong(KEY_EXPIRE_AT, e + dt).apply();
            }
        }
        sLastFrozen = frozen;
        sLastTickMs = nowMs;
    }

    /**
     * Cloud 下发 cmd=logout 时调用：直接把本地 expire_at 清零。
     */
    public static void revokeLocal() {
        sp().edit().putLong(KEY_EXPIRE_AT, 0L).apply();
    }

    /** 原子累加：自动基于 max(now, expireAt) 续费。 */
    public static synchronized void grantHours(int hours) {
        // Renewal stacks on whichever is later. With now 10:00 and expiry 11:30, grantHours(2)
        // gives 13:30; with the expiry already past, it gives 12:00.
        long now = System.currentTimeMillis();
        long e = expireAt();
        long base = Math.max(now, e);
        // The 3600L literal makes the product long, so large hour counts do not overflow int.
        long newExpire = base + hours * 3600L * 1000L;
        sp().edit().putLong(KEY_EXPIRE_AT, newExpire).apply();
    }

    // ───────── 价格 / 展示 ─────────

    public static String priceOf(int hours) {
        double yuan = hours * PRICE_PER_HOUR;
        // Locale.US keeps a dot decimal separator; 5 hours gives "2.50".
        return String.format(Locale.US, "%.2f", yuan);
    }

    public static String packLabel(int hours) {
        // Whole multiples of 24 are shown in days: 24 gives "1天 / ¥12.00", 48 gives "2天 / ¥24.00";
        // 10 or 36 stay in hours.
        if (hours >= 24 && hours % 24 == 0) {
            return (hours / 24) + "天 / ¥" + priceOf(hours);
        }
        return hours + "小时 / ¥" + priceOf(hours);
    }

    // ───────── 入口闸门 ─────────

    public static boolean gate(Activity act) {
        // Returns true only when it redirected and finished act, so the caller should stop its own
        // setup. Returning false for PayActivity itself prevents a redirect loop.
        if (isActive()) return false;
        if (act instanceof PayActivity) return false;
        try {
            Intent it = new Intent(act, PayActivity.class);
            // CLEAR_TASK together with NEW_TASK clears the existing task, so Back cannot return to
            // the gated screen.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            act.startActivity(it);
        } catch (Throwable ignored) { }
        // finish runs even if startActivity threw.
        act.finish();
        return true;
    }

    /**
     * Activity 级权限闸门：权限过期 / 云端 banned 时拉起 PayActivity，
     * 不结束当前 Activity。
     */
    public static void enforce(Activity act) {
        // Same decision as gate but null-tolerant, returns nothing and does not call finish on
        // act.
        if (act == null) return;
        if (act instanceof PayActivity) return;
        if (isActive()) return;
        try {
            Intent it = new Intent(act, PayActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            act.startActivity(it);
        } catch (Throwable ignored) { }
    }

    public static String formatRemaining(long ms) {
        // Sub-second time is truncated, and days appear only when non-zero. Example: 90061000 ms →
        // 90061 s → d=1, h=1, m=1, s=1 → "1天 01:01:01".
        long totalSec = ms / 1000L;
        long d = totalSec / 86400L;
        long h = (totalSec % 86400L) / 3600L;
        long m = (totalSec % 3600L) / 60L;
        long s = totalSec % 60L;
        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("天 ");
        if (h < 10) sb.append('0');
        sb.append(h).append(':');
        if (m < 10) sb.append('0');
        sb.append(m).append(':');
        if (s < 10) sb.append('0');
        sb.append(s);
        return sb.toString();
    }
}
