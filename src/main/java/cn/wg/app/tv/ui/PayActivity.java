/*
 * Sells viewing time: the screen shows duration buttons and two payment-method buttons, creates an
 * order for the chosen pair on a background thread, renders its QR code, then checks the order
 * every five seconds until it is paid. On payment, hours are granted and the app restarts at
 * MainActivity. Network calls run on the single-thread executor, while UI updates and poll
 * scheduling run on the main-thread Handler. pollEpoch and curOutTradeNo are the shared state that
 * make results from replaced orders and polls harmless. A one-second ticker runs only between
 * onResume and onPause; it tracks ban status and remaining time, and leaves as soon as the service
 * is active.
 */
package cn.wg.app.tv.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.wg.app.tv.R;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.CloudCtl;
import cn.wg.app.tv.util.EPay;
import cn.wg.app.tv.util.QRCodeUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 收费：选择充值时长 + 扫码支付，轮询到账后自动进入播放。
 *
 * 设备被管理员封禁 → 不展示收费，只展示设备号请联系管理员。
 */
public class PayActivity extends AppCompatActivity {

    private static final long TICK_INTERVAL_MS = 1000L;
    /**
     * The next check is scheduled only after the previous result has come back, so real spacing is
     * five seconds plus the request time.
     */
    private static final long POLL_INTERVAL_MS = 5000L;

    // —— 分栏内 —— 
    private TextView tvExpire;   // 套餐状态（已到期/剩余/已封禁）
    private TextView tvDevice;   // 设备号
    private TextView tvQrTip;    // 二维码下方状态文字
    private TextView tvOrderNo;  // 订单号
    private TextView tvBanDevice;// 封禁信息里的设备号
    private ImageView qrImage;   // 二维码图
    private LinearLayout packContainer; // 计费套餐按钮（纵向堆叠，weight 等分）
    private View payBody;        // 收费内容（非封禁时显示）
    private View banPanel;       // 封禁信息页（仅封禁时显示）
    /**
     * Set only when a PACK_HOURS entry equals selHours, so it can stay null; every use checks for
     * that.
     */
    private TextView selPackBtn; // 当前选中套餐
    private Button btnWx, btnAli; // 支付方式按钮

    // —— 状态 —— 
    private int selHours = 1;        // 当前选中套餐时长 = 本次下单/到账时长
    private String selType = "alipay"; // 当前支付方式 wxpay / alipay（默认支付宝）
    private boolean bannedMode = false;
    /**
     * Separates the first showing of the pay body, which creates an order, from a return after an
     * unban, which resumes polling the existing order.
     */
    private boolean orderCreated = false; // 是否已下过单
    /**
     * Each scheduled poll carries the value it started with and stops once this counter moves on;
     * it is bumped by a new order, entering banned mode, payment, an unban resume and onDestroy.
     */
    private int pollEpoch = 0;       // 取消上一张码的轮询
    /**
     * Once true, every pending poll result is dropped before reaching onPaid, so onPaid runs at
     * most once.
     */
    private boolean paid = false;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread means order creation and payment checks run in submission order, never at
     * the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * The cast truncates; at density 1.5, dp(10) gives 15 px and dp(18) gives 27 px.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 充值/扫码过程不自动锁屏
        setContentView(R.layout.activity_pay);

        tvExpire = findViewById(R.id.tv_expire);
        tvDevice = findViewById(R.id.tv_device);
        tvQrTip = findViewById(R.id.tv_qr_tip);
        tvOrderNo = findViewById(R.id.tv_order_no);
        tvBanDevice = findViewById(R.id.tv_ban_device);
        qrImage = findViewById(R.id.qr_image);
        packContainer = findViewById(R.id.pack_container);
        payBody = findViewById(R.id.pay_body);
        banPanel = findViewById(R.id.ban_panel);

        btnWx = findViewById(R.id.btn_wxpay);
        btnAli = findViewById(R.id.btn_alipay);

        tvDevice.setText("设备号：" + BillingManager.deviceId() + "（授权与本设备绑定）");
        tvBanDevice.setText("设备号：" + BillingManager.deviceId());

        // Buttons must exist before applyBannedMode, because the unban path focuses selPackBtn.
        buildPackButtons();
        selectType(selType); // 默认支付宝
        // Tapping a method always starts a new order, even if it was already selected, replacing
        // the shown code.
        btnAli.setOnClickListener(v -> { selectType("alipay"); createOrder(); });
        btnWx.setOnClickListener(v -> { selectType("wxpay"); createOrder(); });

        // 封禁：只显示设备号请联系管理员，不展示收费；否则默认展示计费并下首张码。
        if (BillingManager.isBanned()) applyBannedMode(true);
        else applyBannedMode(false);
    }

    // ========== 套餐按钮 ==========
    private void buildPackButtons() {
        // Cleared first so a rebuild never stacks duplicate buttons.
        packContainer.removeAllViews();
        for (int hours : BillingManager.PACK_HOURS) {
            final int h = hours;
            TextView b = new TextView(this);
            b.setText(BillingManager.packLabel(h));
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            b.setGravity(android.view.Gravity.CENTER_VERTICAL);
            b.setPadding(dp(18), 0, dp(18), 0);
            b.setFocusable(true);
            b.setFocusableInTouchMode(true);
            b.setClickable(true);
            // Zero height with weight 1 splits the height evenly: with three entries, each gets a
            // third of what is left after the 10dp bottom margins.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            lp.bottomMargin = dp(10);
            b.setLayoutParams(lp);
            applyPackBg(b, h == selHours);
            b.setOnClickListener(v -> {
                // Must be set before createOrder, which reads selHours.
                selHours = h;
                selectPack((TextView) v);
                createOrder(); // 切换价格开始扫码
            });
            if (h == selHours) selPackBtn = b;
            packContainer.addView(b);
        }
    }

    private void selectPack(TextView btn) {
        // Only the previous selection is repainted, not every button.
        if (selPackBtn != null) applyPackBg(selPackBtn, false);
        selPackBtn = btn;
        applyPackBg(selPackBtn, true);
    }

    private void applyPackBg(TextView b, boolean sel) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(Color.parseColor(sel ? "#FF3B82F6" : "#FF273449"));
        bg.setStroke(dp(2), sel ? Color.parseColor("#FF60A5FA") : Color.parseColor("#FF334155"));
        b.setBackgroundDrawable(bg);
        b.setTextColor(sel ? Color.WHITE : Color.parseColor("#FFF8FAFC"));
    }

    // ========== 支付方式 ==========
    private void selectType(String type) {
        selType = type;
        // Any value other than "wxpay" is coloured as Alipay.
        boolean wx = "wxpay".equals(type);
        // 选中：白字；未选中：文字主色
        btnWx.setTextColor(wx ? Color.WHITE : Color.parseColor("#FFF8FAFC"));
        btnAli.setTextColor(wx ? Color.parseColor("#FFF8FAFC") : Color.WHITE);
    }

    private void applyBannedMode(boolean banned) {
        bannedMode = banned;
        // The epoch bump stops polling while banned; curOutTradeNo keeps the order number so
        // polling can resume.
        if (banned) { pollEpoch++; payBody.setVisibility(View.GONE); banPanel.setVisibility(View.VISIBLE); }
        else {
            payBody.setVisibility(View.VISIBLE); banPanel.setVisibility(View.GONE);
            if (!orderCreated) createOrder();
            else {
                if (selPackBtn != null) selPackBtn.requestFocus();
                // A fresh epoch makes any poll still pending from before the ban return without
                // acting.
                startPolling(curOutTradeNo, selHours, ++pollEpoch); // 解封后继续查询当前这张码
            }
        }
    }

    // ========== 下单 ==========

    // 当前有效二维码对应的订单号：切换套餐/支付方式时变更，用于让旧的下单回调失效
    private String curOutTradeNo;

    /** 按当前 selHours / selType 生成一笔新订单，展示二维码并开始轮询 */
    private void createOrder() {
        // Rechecked because a tap can arrive after a ban but before the next tick notices it.
        if (BillingManager.isBanned()) { applyBannedMode(true); return; }
        orderCreated = true;
        pollEpoch++;   // 取消上一张码的轮询
        // The final locals capture the selection at the moment of the tap, so the background task
        // is unaffected by later changes.
        final String outNo = EPay.genOutTradeNo();
        curOutTradeNo = outNo;
        final int hours = selHours;
        final String type = selType;
        final String money = BillingManager.priceOf(hours);
        final String subject = "微光TV观影" + hours + "小时";

        tvQrTip.setText("正在创建订单…");
        tvOrderNo.setText("订单号：" + outNo);
        // The old code is removed so it cannot be scanned while the new order is pending.
        qrImage.setImageDrawable(null);

        io.execute(() -> {
            EPay.OrderResult res;
            try { res = EPay.createOrder(type, outNo, money, subject, BillingManager.deviceId()); }
            catch (Throwable t) { postTip("下单失败：" + msg(t) + "，请检查网络"); return; }
            if (res == null || !res.ok) {
                postTip("下单失败：" + ((res != null && res.msg != null && res.msg.length() > 0) ? res.msg : "支付通道异常"));
                return;
            }
            // Falls back to payurl when qrcode is null or empty.
            final String qr = (res.qrcode != null && res.qrcode.length() > 0) ? res.qrcode : res.payurl;
            ui.post(() -> {
                // A newer order has replaced this one, so its code and polling are discarded.
                if (!outNo.equals(curOutTradeNo)) return; // 已切到别的码
                Bitmap bmp = QRCodeUtil.generateLight(qr, dp(290));
                // If generation returns null the image stays empty, but polling still starts.
                if (bmp != null) qrImage.setImageBitmap(bmp);
                String typeName = "alipay".equals(type) ? "支付宝" : "微信";
                tvQrTip.setText("请使用" + typeName + "扫码支付 ¥" + money + "（" + BillingManager.packLabel(hours) + "）");
                // Reads the live pollEpoch, which this order's createOrder call has just bumped.
                startPolling(outNo, hours, pollEpoch);
            });
        });
    }

    // ========== 轮询到账 ==========
    private void startPolling(final String outTradeNo, final int hours, final int epoch) {
        ui.postDelayed(() -> pollOnce(outTradeNo, hours, epoch), POLL_INTERVAL_MS);
    }

    private void pollOnce(final String outTradeNo, final int hours, final int epoch) {
        // The same test runs again when the result arrives, since the order can be replaced or
        // paid during the request.
        if (epoch != pollEpoch || paid || isFinishing()) return; // 已切换/已到账/已离开
        tvQrTip.setText("等待支付结果…（每5秒自动查询）");
        io.execute(() -> {
            boolean ok = false;
            // Errors count as unpaid, so polling simply continues.
            try { ok = EPay.isOrderPaid(outTradeNo); } catch (Throwable ignored) {}
            final boolean isPaid = ok;
            ui.post(() -> {
                if (epoch != pollEpoch || paid || isFinishing()) return;
                if (isPaid) onPaid(hours);
                else startPolling(outTradeNo, hours, epoch);
            });
        });
    }

    private void onPaid(final int hours) {
        paid = true;
        pollEpoch++;
        BillingManager.grantHours(hours);
        CloudCtl.reportSoon(); // 云端同步
        // Granted hours are kept, but a banned device stays on the ban panel instead of leaving.
        if (BillingManager.isBanned()) { applyBannedMode(true); return; }
        tvQrTip.setText("支付成功，已解锁 " + BillingManager.packLabel(hours) + "，正在进入…");
        // The 1.2 s delay leaves the success text visible; clearing the task removes this screen
        // from the back stack.
        ui.postDelayed(() -> {
            Intent i = new Intent(PayActivity.this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }, 1200);
    }

    private void postTip(final String s) { ui.post(() -> tvQrTip.setText(s)); }

    // ========== 剩余时间 ==========
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            boolean banned = BillingManager.isBanned();
            // Acts only on a change, so an order is not created every second.
            if (banned != bannedMode) applyBannedMode(banned);
            // 到账即进入（无论进入前是过期还是封禁）
            if (!banned && BillingManager.isActive()) {
                Intent i = new Intent(PayActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i); finish(); return;
            }
            long rem = BillingManager.remainingMs();
            // Remaining time is tested before the ban, so a banned device with time left still
            // shows the countdown.
            if (rem > 0) {
                String src = "cloud".equals(BillingManager.source()) ? "管理员授权 " : "";
                tvExpire.setText(src + "剩余 " + BillingManager.formatRemaining(rem));
                tvExpire.setTextColor(Color.parseColor("#FF34D399"));
            } else if (banned) {
                tvExpire.setText("设备已封禁");
                tvExpire.setTextColor(Color.parseColor("#FFF87171"));
            } else {
                tvExpire.setText("服务已到期");
                tvExpire.setTextColor(Color.parseColor("#FFF87171"));
            }
            // Reschedules itself; it stops only when onPause or onDestroy removes it.
            ui.postDelayed(this, TICK_INTERVAL_MS);
        }
    };

    /**
     * Falls back to the class name so the tip never reads "null".
     */
    private static String msg(Throwable t) { return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName(); }

    /**
     * Posted rather than run directly, so the first tick happens after resume completes.
     */
    @Override protected void onResume() { super.onResume(); ui.post(ticker); if (selPackBtn != null) selPackBtn.requestFocus(); }
    @Override protected void onPause() { super.onPause(); ui.removeCallbacks(ticker); }
    /**
     * The epoch bump and cleared queue stop pending polls, and shutdownNow interrupts a running
     * request.
     */
    @Override protected void onDestroy() { pollEpoch++; ui.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }

    /**
     * Without active service, back only moves the task to the background, so this screen stays on
     * top of the task.
     */
    @Override public void onBackPressed() {
        if (BillingManager.isActive()) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i); finish();
        } else {
            moveTaskToBack(true);
        }
    }
}
