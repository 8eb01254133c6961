/*
 * Talks to a payment gateway with blocking calls on the shared App client, so callers must run it
 * off the main thread. createOrder posts a form to the order endpoint and maps the JSON reply into
 * an OrderResult. isOrderPaid queries one order by its merchant order number. Both go through
 * call, which reads the whole body and parses it as a JSON object. A reply that is not a JSON
 * object therefore throws a Gson runtime exception rather than an IOException.
 */
package cn.wg.app.tv.util;

import cn.wg.app.tv.App;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 支付网关客户端（同步调用，须在后台线程）：下单 mapi.php，查单 api.php?act=order。
 */
public final class EPay {

    private static final String GATEWAY = "https://pay.example/";
    private static final Random sRnd = new Random();

    private EPay() {}

    /**
     * ok is true only when the reply's code is 1. The string fields are null when the reply lacks
     * them or holds JSON null.
     */
    public static class OrderResult {
        public boolean ok;
        public String msg;
        public String qrcode;
        public String payurl;
    }

    /** 商户订单号：WG + 毫秒时间戳 + 4 位随机数。 */
    public static String genOutTradeNo() {
        // The random part is 0 to 9999, zero-padded to four digits. For example, millis
        // 1234567890123 and random 42 give WG12345678901230042.
        return "WG" + System.currentTimeMillis() + String.format(Locale.US, "%04d", sRnd.nextInt(10000));
    }

    /** 下单：type = alipay / wxpay，param 带设备号。 */
    public static OrderResult createOrder(String type, String outTradeNo, String money,
                                          String subject, String deviceId) throws IOException {
        FormBody body = new FormBody.Builder()
                .add("type", type)
                .add("out_trade_no", outTradeNo)
                .add("name", subject)
                .add("money", money)
                .add("param", deviceId)
                .build();
        JsonObject o = call(new Request.Builder().url(GATEWAY + "mapi.php").post(body).build());
        OrderResult r = new OrderResult();
        // A missing code counts as failure. A code that is not numeric makes getAsInt throw.
        r.ok = o.has("code") && o.get("code").getAsInt() == 1;
        r.msg = str(o, "msg");
        r.qrcode = str(o, "qrcode");
        r.payurl = str(o, "payurl");
        return r;
    }

    /** 查单：code == 1 且 status == 1 即已支付。 */
    public static boolean isOrderPaid(String outTradeNo) throws IOException {
        HttpUrl url = HttpUrl.get(GATEWAY + "api.php").newBuilder()
                .addQueryParameter("act", "order")
                .addQueryParameter("out_trade_no", outTradeNo)
                .build();
        JsonObject o = call(new Request.Builder().url(url).build());
        // Both code and status must be 1. Any other combination, including missing fields, reads
        // as unpaid.
        return o.has("code") && o.get("code").getAsInt() == 1
                && o.has("status") && o.get("status").getAsInt() == 1;
    }

    private static JsonObject call(Request req) throws IOException {
        // try-with-resources closes the response even when parsing throws.
        try (Response resp = App.http().newCall(req).execute()) {
            // The HTTP status is not checked; only the body decides the result.
            String text = resp.body() != null ? resp.body().string() : "";
            return new JsonParser().parse(text).getAsJsonObject();
        }
    }

    private static String str(JsonObject o, String k) {
        // JSON null is treated the same as a missing key.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
}
