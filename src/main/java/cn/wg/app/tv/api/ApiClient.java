/*
 * Wraps the video catalogue API in static request methods that each build a query URL, fetch it
 * asynchronously and hand a parsed model to a Callback2. Every request goes through build and then
 * call, which runs on OkHttp's worker threads, feeds the body to a per-request parser and posts
 * the outcome to the main looper. Gson turns responses into VodClass lists, Vod lists, ListResult
 * pages or a single Vod. init must run first, because all requests share the OkHttpClient it
 * stores.
 */
package cn.wg.app.tv.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.wg.app.tv.model.Vod;
import cn.wg.app.tv.model.VodClass;
import cn.wg.app.tv.util.UrlUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiClient {

    public static final String API_BASE = "https://tv-api.example/api_proxy";

    /**
     * Set by init and used by call without a check, so a request made before init throws
     * NullPointerException.
     */
    private static OkHttpClient sHttp;
    private static final Gson sGson = new Gson();
    private static final Handler sMain =
            new Handler(Looper.getMainLooper());

    public static void init(Context ctx, OkHttpClient http) {
        sHttp = http;
    }

    /**
     * Appends do=action and then kv as key/value pairs, which Uri.Builder percent-encodes. For
     * example, build("list","tid","5","page","2") gives API_BASE?do=list&tid=5&page=2. A trailing
     * key with no value is dropped by the i + 1 bound.
     */
    private static String build(String action, String... kv) {
        Uri.Builder b = Uri.parse(API_BASE).buildUpon()
                .appendQueryParameter("do", action);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            b.appendQueryParameter(kv[i], kv[i + 1]);
        }
        return b.build().toString();
    }

    private interface Parser<T> { T parse(String body) throws Exception; }

    /**
     * Exactly one of onSuccess or onError is posted for each request, always on the UI thread.
     * Network failures arrive as the IOException. Anything thrown while reading or parsing also
     * goes to onError, with non-Exception throwables wrapped in RuntimeException. A missing body
     * is parsed as "".
     */
    private static <T> void call(String url, Parser<T> p, Callback2<T> cb) {
        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", "WGTV/1.0 (Android TV)")
                .header("Accept", "application/json")
                .build();
        sHttp.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                sMain.post(() -> cb.onError(e));
            }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                try {
                    String body = resp.body() != null ? resp.body().string() : "";
                    T obj = p.parse(body);
                    sMain.post(() -> cb.onSuccess(obj));
                } catch (Throwable t) {
                    sMain.post(() -> cb.onError(t instanceof Exception ? (Exception) t : new RuntimeException(t)));
                }
            }
        });
    }

    public interface Callback2<T> {
        void onSuccess(T data);
        void onError(Exception e);
    }

    public static void getClasses(Callback2<List<VodClass>> cb) {
        // Expects a top-level JSON array. Gson returns null for an empty body, and that becomes an
        // empty list rather than null.
        call(build("classes"), body -> {
            Type t = new TypeToken<List<VodClass>>(){}.getType();
            List<VodClass> r = sGson.fromJson(body, t);
            return r != null ? r : new ArrayList<>();
        }, cb);
    }

    /**
     * Reads the same page-shaped response as getList but passes on only its list, dropping total
     * and pagecount.
     */
    public static void getSection(int tid, int limit, Callback2<List<Vod>> cb) {
        call(build("section", "tid", String.valueOf(tid), "limit", String.valueOf(limit)),
                body -> parseListResult(body).list, cb);
    }

    public static void getList(int tid, int page, Callback2<ListResult> cb) {
        call(build("list", "tid", String.valueOf(tid), "page", String.valueOf(page)), ApiClient::parseListResult, cb);
    }

    public static void search(String wd, int page, Callback2<ListResult> cb) {
        call(build("search", "wd", wd, "page", String.valueOf(page)), ApiClient::parseListResult, cb);
    }

    /**
     * onSuccess can receive null for an empty body, for the literal null, or for any JSON that is
     * not an object.
     */
    public static void getDetail(int id, Callback2<Vod> cb) {
        call(build("detail", "id", String.valueOf(id)), body -> {
            if (body == null || body.length() == 0 || "null".equals(body)) return null;
            JsonElement el = new JsonParser().parse(body);
            if (el == null || !el.isJsonObject()) return null;
            JsonObject obj = el.getAsJsonObject();
            Vod v = sGson.fromJson(obj, Vod.class);
            // Vod has no vod_actor field, so the value is flattened by hand. An array is joined
            // with commas, and a non-primitive element leaves an empty slot, so ["A",{},"B"]
            // becomes "A,,B". A plain value is copied as a string, and a JSON null is skipped.
            if (obj.has("vod_actor")) {
                JsonElement a = obj.get("vod_actor");
                if (a != null) {
                    if (a.isJsonArray()) {
                        StringBuilder sb = new StringBuilder();
                        JsonArray arr = a.getAsJsonArray();
                        for (int i = 0; i < arr.size(); i++) {
                            if (sb.length() > 0) sb.append(",");
                            JsonElement e2 = arr.get(i);
                            sb.append(e2.isJsonPrimitive() ? e2.getAsString() : "");
                        }
                        v.vod_actor_string = sb.toString();
                    } else if (a.isJsonPrimitive()) {
                        v.vod_actor_string = a.getAsString();
                    }
                }
            }
            // 全部封面 URL 强制 http://
            forceHttp(v);
            return v;
        }, cb);
    }

    /**
     * Passes the four picture URL fields through UrlUtils.toHttp. The null guard lets it take any
     * Vod reference.
     */
    private static void forceHttp(Vod v) {
        if (v == null) return;
        v.vod_pic            = UrlUtils.toHttp(v.vod_pic);
        v.vod_pic_thumb      = UrlUtils.toHttp(v.vod_pic_thumb);
        v.vod_pic_slide      = UrlUtils.toHttp(v.vod_pic_slide);
        v.vod_pic_screenshot = UrlUtils.toHttp(v.vod_pic_screenshot);
    }

    // ========= 工具 =========

    public static class ListResult {
        /**
         * These defaults mean a response missing list, total or pagecount still yields an empty
         * list and zero counts.
         */
        public List<Vod> list = new ArrayList<>();
        public int total;
        public int pagecount;
    }

    /**
     * Never throws: a parse error is swallowed and whatever was filled before it is returned.
     * total has its own catch, so a bad total still lets pagecount be read. For example,
     * {"list":[],"total":"x","pagecount":3} gives total 0 and pagecount 3.
     */
    private static ListResult parseListResult(String body) {
        ListResult r = new ListResult();
        try {
            JsonElement el = new JsonParser().parse(body);
            if (el == null || !el.isJsonObject()) return r;
            JsonObject o = el.getAsJsonObject();
            if (o.has("list") && o.get("list").isJsonArray()) {
                Type t = new TypeToken<List<Vod>>(){}.getType();
                List<Vod> list = sGson.fromJson(o.getAsJsonArray("list"), t);
                r.list = list != null ? list : new ArrayList<>();
            }
            if (o.has("total"))     try { r.total     = o.get("total").getAsInt();     } catch (Throwable ignored) {}
            if (o.has("pagecount")) r.pagecount = o.get("pagecount").getAsInt();
        } catch (Throwable ignored) {}
        return r;
    }
}
