/*
 * Tests PayActivity against the test payment gateway. The orders the gateway received are read
 * back through TvHost.control, and test endpoints mark an order paid or toggle the cloud ban. The
 * screen places an order whenever the pack or the method changes, shows its number and QR, then
 * polls. When paid it grants the hours, and MainActivity is then the only screen left.
 */
package cn.wg.app.tv.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.CloudCtl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import static org.junit.Assert.*;

public class PayActivityTest extends TvTestBase {

    /**
     * Wraps checked exceptions so the call can sit inside waitFor conditions.
     */
    private static JsonArray orders() {
        try { return JsonParser.parseString(TvHost.control("GET", "/__test/orders")).getAsJsonArray(); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Waits for the n-th order and its QR, returns it; the order no shown is that order's. */
    private static JsonObject order(PayActivity a, int n) {
        // Waiting on both the order count and the tip text means order n's QR has been drawn, not
        // only requested.
        waitFor("order " + n, () -> orders().size() == n && text(a, R.id.tv_qr_tip).startsWith("请使用"));
        JsonObject o = orders().get(n - 1).getAsJsonObject();
        assertEquals("订单号：" + o.get("out_trade_no").getAsString(), text(a, R.id.tv_order_no));
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.qr_image)).getDrawable());
        return o;
    }

    // Job 2: packs shown, orders per pack/method at the gateway, paid order grants hours and opens home
    @Test
    public void buysHoursByQrAndOpensHome() throws Exception {
        PayActivity a = launch(intent(PayActivity.class));
        assertTrue(text(a, R.id.tv_device).contains(BillingManager.deviceId()));
        LinearLayout packs = a.findViewById(R.id.pack_container);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < packs.getChildCount(); i++) labels.append(((TextView) packs.getChildAt(i)).getText()).append(',');
        assertEquals("1小时 / ¥0.50,2小时 / ¥1.00,5小时 / ¥2.50,10小时 / ¥5.00,1天 / ¥12.00,", labels.toString());
        // The first pack and alipay are already selected at launch, so order 1 for 0.50 is placed
        // without a click.
        JsonObject o = order(a, 1);
        assertEquals("alipay 0.50", o.get("type").getAsString() + " " + o.get("money").getAsString());
        // Pack index 2 is 5 hours at 2.50.
        packs.getChildAt(2).performClick();
        o = order(a, 2);
        assertEquals("alipay 2.50", o.get("type").getAsString() + " " + o.get("money").getAsString());
        // Switching the method keeps the pack, so order 3 is wxpay at 2.50.
        a.findViewById(R.id.btn_wxpay).performClick();
        o = order(a, 3);
        assertEquals("wxpay 2.50", o.get("type").getAsString() + " " + o.get("money").getAsString());
        assertTrue(text(a, R.id.tv_qr_tip).startsWith("请使用微信扫码支付 ¥2.50"));
        waitFor("polling", () -> text(a, R.id.tv_qr_tip).startsWith("等待支付结果"));
        // While polling, no time has been granted yet.
        assertFalse(BillingManager.isActive());
        TvHost.control("POST", "/__test/pay?out_trade_no=" + o.get("out_trade_no").getAsString());
        waitFor("home", () -> TvHost.top() instanceof MainActivity);
        long left = BillingManager.remainingMs();
        // Five hours were granted. The range allows up to a minute to pass between the grant and
        // this read.
        assertTrue(left > 5 * 3600_000L - 60_000 && left <= 5 * 3600_000L);
        // Only the home screen is left on the stack.
        assertEquals(1, TvHost.STACK.size());
    }

    // Job 2: a device banned by the cloud sees only the ban panel with its id; once the ban is lifted
    // the order on screen is polled again, and paying it opens home
    @Test
    public void bannedDeviceSeesOnlyBanPanelUntilLifted() throws Exception {
        PayActivity a = launch(intent(PayActivity.class));
        JsonObject o = order(a, 1);
        // Enabling the ban in the cloud replaces the pay body with the ban panel.
        TvHost.control("POST", "/__test/cloud?banned=1");
        waitFor("ban panel", () -> shown(a, R.id.ban_panel));
        assertTrue(CloudCtl.isBanned());
        assertFalse(shown(a, R.id.pay_body));
        assertEquals("设备号：" + BillingManager.deviceId(), text(a, R.id.tv_ban_device));
        assertEquals("设备已封禁", text(a, R.id.tv_expire));
        // Lifting the ban brings back the same order rather than placing a new one, which is why
        // only one order exists after payment.
        TvHost.control("POST", "/__test/cloud?banned=0");
        waitFor("pay panel", () -> shown(a, R.id.pay_body));
        TvHost.control("POST", "/__test/pay?out_trade_no=" + o.get("out_trade_no").getAsString());
        waitFor("home", () -> TvHost.top() instanceof MainActivity);
        assertEquals(1, orders().size());
    }
}
