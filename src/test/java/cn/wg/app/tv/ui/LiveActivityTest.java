/*
 * Tests LiveActivity as the test server feeds it. The channel list loads into the side list, the
 * D-pad switches channels and opens the list, and an error text shows when the list cannot be
 * fetched. Pause/resume must not stop a channel that is loading or a reconnect that is waiting.
 * The last test checks LiveManager.groupBy and LiveChannelAdapter's row mapping directly, without
 * an activity. The player is read through reflection on its private field.
 */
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

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

public class LiveActivityTest extends TvTestBase {

    /**
     * Sends a full press so that handlers acting on either the down or the up event fire.
     */
    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
    }

    /**
     * Builds each channel's URL from its name, so every channel has a distinct stream URL.
     */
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
        // The adapter count includes group header rows, as the last test shows, so 9 is headers
        // plus channels.
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals("CCTV-1", text(a, R.id.channel_title));
        waitFor("ready", () -> !shown(a, R.id.center_loading));
        key(a, KEYCODE_DPAD_DOWN);
        assertEquals("CCTV-2", text(a, R.id.channel_title));
        waitFor("ready", () -> !shown(a, R.id.center_loading));
        key(a, KEYCODE_DPAD_LEFT);
        waitFor("side list", () -> shown(a, R.id.side_panel) && list.findFocus() instanceof TextView);
        // Position 0 is a group header and position 1 is CCTV-1, so position 2 is the playing
        // CCTV-2. Its row text is the number, a dot and the name.
        TextView row = (TextView) list.getLayoutManager().findViewByPosition(2);
        assertTrue(row.isSelected());
        assertEquals("2. CCTV-2", row.getText().toString());
        // OK plays whichever row has focus, so afterwards the title equals the focused row's text
        // after its ". " separator.
        String focused = ((TextView) list.findFocus()).getText().toString();
        key(a, KEYCODE_DPAD_CENTER);
        assertTrue(focused.endsWith(". " + text(a, R.id.channel_title)));
        // With the server stopped, the next activity cannot fetch the list and shows the failure
        // text instead.
        TvHost.stopServer();
        LiveActivity b = launch(intent(LiveActivity.class));
        waitFor("error", () -> shown(b, R.id.error_view));
        assertTrue(text(b, R.id.error_view).startsWith("直播列表加载失败"));
    }

    // rule: pausing while a channel loads, or while the last reconnect waits, does not stop it
    @Test
    public void resumesLoadingAndReconnectsAfterPause() throws Exception {
        BillingManager.grantHours(1);
        LiveActivity a = launch(intent(LiveActivity.class));
        RecyclerView list = a.findViewById(R.id.channel_list);
        waitFor("ready", () -> list.getAdapter().getItemCount() > 0 && !shown(a, R.id.center_loading));
        key(a, KEYCODE_DPAD_DOWN);
        // Pauses and resumes while CCTV-2 is still loading. The channel must still become ready,
        // and playWhenReady must still be true.
        TvHost.STACK.get(0).pause().resume();
        waitFor("ready", () -> !shown(a, R.id.center_loading));
        Field f = LiveActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        assertTrue(((Player) f.get(a)).getPlayWhenReady());
        // Five more DOWN presses reach 停播频道, which never plays. The reconnect attempts count up in
        // the error text to (6/6).
        for (int i = 0; i < 5; i++) key(a, KEYCODE_DPAD_DOWN);
        assertEquals("停播频道", text(a, R.id.channel_title));
        pumpUntil(() -> text(a, R.id.error_view).contains("(6/6)"));
        // Pausing during the wait before the last reconnect must not cancel it, so the final
        // failure text still arrives after resume.
        TvHost.STACK.get(0).pause().resume();
        pumpUntil(() -> text(a, R.id.error_view).startsWith("该频道暂时无法播放"));
    }

    /**
     * Each of up to 300 rounds advances 500 ms of looper time and sleeps 20 ms of real time, so
     * both posted delays and background threads make progress. It fails if the condition still
     * does not hold.
     */
    private static void pumpUntil(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            TvHost.pump(500);
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    // rule: groupBy keeps first-seen group order; adapter rows are headers + channels with flat indices
    @Test
    public void groupsAndIndexesChannels() {
        // a1 and a2 share group A but are not adjacent, which tests that groupBy gathers them
        // under the first-seen key.
        List<LiveChannel> in = Arrays.asList(ch("a1", "A"), ch("b1", "B"), ch("a2", "A"), ch("c1", "C"));
        Map<String, List<LiveChannel>> g = LiveManager.groupBy(in);
        assertEquals(Arrays.asList("A", "B", "C"), new ArrayList<>(g.keySet()));
        assertEquals(Arrays.asList(in.get(0), in.get(2)), g.get("A"));
        LiveChannelAdapter ad = new LiveChannelAdapter(RuntimeEnvironment.getApplication());
        ad.setData(in);
        // Rows are A, a1, a2, B, b1, C, c1, so 3 headers and 4 channels give 7. Flat indices
        // follow this grouped order, not the input: index 2 is b1 at row 4, index 3 is c1 at row
        // 6, and index 4 is out of range, giving -1.
        assertEquals(7, ad.getItemCount());
        assertEquals(1, ad.getAdapterPosition(0));
        assertEquals(4, ad.getAdapterPosition(2));
        assertEquals(6, ad.getAdapterPosition(3));
        assertEquals(-1, ad.getAdapterPosition(4));
        // Selecting flat index 1 (a2) returns its row, 2.
        assertEquals(2, ad.setSelectedChannel(1));
    }
}
