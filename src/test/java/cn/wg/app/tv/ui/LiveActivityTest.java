package cn.wg.app.tv.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.adapter.LiveChannelAdapter;
import cn.wg.app.tv.model.LiveChannel;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.LiveManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

public class LiveActivityTest extends TvTestBase {

    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
    }

    private static LiveChannel ch(String name, String group) {
        return new LiveChannel(name, "https://media.example/hls/index.m3u8?c=" + name, group);
    }

    // job 11: grouped list from live.txt, first channel plays, down switches, left opens the list; no list → error text
    @Test
    public void playsChannelsFromTheLiveList() throws Exception {
        BillingManager.grantHours(1);
        LiveActivity a = launch(intent(LiveActivity.class));
        RecyclerView list = a.findViewById(R.id.channel_list);
        waitFor("channels", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("CCTV-1", text(a, R.id.channel_title));
        waitFor("ready", () -> !shown(a, R.id.center_loading));
        key(a, KEYCODE_DPAD_DOWN);
        assertEquals("CCTV-2", text(a, R.id.channel_title));
        waitFor("ready", () -> !shown(a, R.id.center_loading));
        key(a, KEYCODE_DPAD_LEFT);
        waitFor("side list", () -> shown(a, R.id.side_panel) && list.findFocus() instanceof TextView);
        TextView row = (TextView) list.getLayoutManager().findViewByPosition(2);
        assertTrue(row.isSelected());
        assertEquals("2. CCTV-2", row.getText().toString());
        String focused = ((TextView) list.findFocus()).getText().toString();
        key(a, KEYCODE_DPAD_CENTER);
        assertTrue(focused.endsWith(". " + text(a, R.id.channel_title)));
        TvHost.stopServer();
        LiveActivity b = launch(intent(LiveActivity.class));
        waitFor("error", () -> shown(b, R.id.error_view));
        assertTrue(text(b, R.id.error_view).startsWith("直播列表加载失败"));
    }

    // rule: groupBy keeps first-seen group order; adapter rows are headers + channels with flat indices
    @Test
    public void groupsAndIndexesChannels() {
        List<LiveChannel> in = Arrays.asList(ch("a1", "A"), ch("b1", "B"), ch("a2", "A"), ch("c1", "C"));
        Map<String, List<LiveChannel>> g = LiveManager.groupBy(in);
        assertEquals(Arrays.asList("A", "B", "C"), new ArrayList<>(g.keySet()));
        assertEquals(Arrays.asList(in.get(0), in.get(2)), g.get("A"));
        LiveChannelAdapter ad = new LiveChannelAdapter(RuntimeEnvironment.getApplication());
        ad.setData(in);
        assertEquals(7, ad.getItemCount());
        assertEquals(1, ad.getAdapterPosition(0));
        assertEquals(4, ad.getAdapterPosition(2));
        assertEquals(6, ad.getAdapterPosition(3));
        assertEquals(-1, ad.getAdapterPosition(4));
        assertEquals(2, ad.setSelectedChannel(1));
    }
}
