/*
 * Downloads the live channel list as text from beside the API base address and turns it into
 * LiveChannel objects. load sends the request asynchronously on the shared client. parse walks the
 * lines while tracking the current group, and groupBy regroups the channels so the list handed
 * back runs group by group. Both success and failure are posted to the main thread, so the
 * callback may touch views.
 */
package cn.wg.app.tv.util;

import android.os.Handler;
import android.os.Looper;

import cn.wg.app.tv.App;
import cn.wg.app.tv.api.ApiClient;
import cn.wg.app.tv.model.LiveChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 直播频道列表：与 API 同域的 live.txt，
 * "分组,#genre#" 行开始一个分组，"频道名,地址" 行为频道。回调在主线程。
 */
public final class LiveManager {

    /**
     * Keeps everything up to and including the last slash of API_BASE, so a base ending in
     * /api/provide becomes one ending in /api/live.txt.
     */
    public static final String LIVE_URL =
            ApiClient.API_BASE.substring(0, ApiClient.API_BASE.lastIndexOf('/') + 1) + "live.txt";

    private static final Handler sMain = new Handler(Looper.getMainLooper());

    public interface LoadCallback {
        void onLoaded(List<LiveChannel> channels);
        void onError(Exception e);
    }

    private LiveManager() {}

    public static void load(final LoadCallback cb) {
        Request req = new Request.Builder().url(LIVE_URL).build();
        App.http().newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                sMain.post(() -> cb.onError(e));
            }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                try {
                    // A non-2xx status becomes an IOException carrying the code, so it reaches
                    // onError like a network failure.
                    if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());
                    // The body is read in full here. resp is closed in finally on both the success
                    // and the error path.
                    List<LiveChannel> parsed = parse(resp.body().string());
                    // 按 groupBy 的顺序打平，频道下标与列表适配器一致
                    final List<LiveChannel> list = new ArrayList<>();
                    for (List<LiveChannel> g : groupBy(parsed).values()) list.addAll(g);
                    sMain.post(() -> cb.onLoaded(list));
                } catch (IOException e) {
                    sMain.post(() -> cb.onError(e));
                } finally {
                    resp.close();
                }
            }
        });
    }

    private static List<LiveChannel> parse(String text) {
        List<LiveChannel> out = new ArrayList<>();
        // Channels listed before any genre line go into this default group.
        String group = "默认";
        for (String line : text.split("\n")) {
            int comma = line.indexOf(',');
            // Lines with no comma, or with the comma first, are skipped; this also drops blank
            // lines.
            if (comma <= 0) continue;
            String name = line.substring(0, comma).trim();
            // Everything after the first comma is the address, so commas inside an address are
            // kept. trim also removes the \r left by splitting CRLF text on \n.
            String url = line.substring(comma + 1).trim();
            // A genre line only changes the current group; a channel line with an empty address is
            // ignored.
            if ("#genre#".equals(url)) group = name;
            else if (!url.isEmpty()) out.add(new LiveChannel(name, url, group));
        }
        return out;
    }

    /** 按分组归类，保持分组首次出现的顺序。 */
    public static LinkedHashMap<String, List<LiveChannel>> groupBy(List<LiveChannel> channels) {
        LinkedHashMap<String, List<LiveChannel>> map = new LinkedHashMap<>();
        for (LiveChannel c : channels) {
            List<LiveChannel> g = map.get(c.group);
            if (g == null) map.put(c.group, g = new ArrayList<>());
            g.add(c);
        }
        return map;
    }
}
