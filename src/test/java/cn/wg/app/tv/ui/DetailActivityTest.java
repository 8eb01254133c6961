/*
 * Checks DetailActivity against fixed detail data. It covers the bound texts, the episode grid and
 * related list, the extras passed to PlayActivity, and continue play from history. It also covers
 * switching play sources and the error state for an unknown id. open grants an hour of access
 * first so the billing gate does not intercept. It then waits until loading ends with either the
 * error view or episode cards on screen.
 */
package cn.wg.app.tv.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.PlayHistory;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class DetailActivityTest extends TvTestBase {

    private static DetailActivity open(int id) {
        // Grants access time first so the gate lets the Activity build its views.
        BillingManager.grantHours(1);
        DetailActivity a = launch(intent(DetailActivity.class).putExtra("id", id));
        // Done when loading is hidden and either the error view shows or at least one episode card
        // is laid out.
        waitFor("detail", () -> !shown(a, R.id.loading_view) && (shown(a, R.id.error_view)
                || ((RecyclerView) a.findViewById(R.id.ep_grid)).getChildCount() > 0));
        return a;
    }

    /**
     * Clicks, waits for the player, then finishes it and returns its launch intent. This lets the
     * extras be checked and puts the detail screen back on top.
     */
    private static Intent play(View v) {
        v.performClick();
        waitFor("player", () -> TvHost.top() instanceof PlayActivity);
        Activity p = TvHost.top();
        p.finish();
        TvHost.pump(0);
        return p.getIntent();
    }

    private static ArrayList<Bundle> eps(Intent it) {
        return it.getParcelableArrayListExtra("eps");
    }

    // Job 8: title 2 shows its data, 3 episodes of 线路一, related of class 1 without itself; episode 2 plays; history continues
    @Test
    public void showsTitleAndPlaysEpisodes() {
        DetailActivity a = open(2);
        assertEquals("北城旧事", text(a, R.id.title));
        assertEquals("电影 · 2021 · 大陆", text(a, R.id.meta));
        assertEquals("导演：韩立\n主演：沈青,郭子墨\n年份：2021\n地区：大陆", text(a, R.id.meta_grid));
        assertEquals("老城区拆迁前夕，几户邻居翻出了三十年前的一桩往事。", text(a, R.id.synopsis));
        RecyclerView ep = a.findViewById(R.id.ep_grid), rel = a.findViewById(R.id.related_grid);
        assertEquals(3, ep.getAdapter().getItemCount());
        // Expects 11 cards, none of them this title, because the detail screen drops the current
        // id from the related results.
        waitFor("related", () -> shown(a, R.id.related_grid) && rel.getChildCount() == 11);
        for (int i = 0; i < 11; i++)
            assertNotEquals("北城旧事", ((TextView) rel.getChildAt(i).findViewById(R.id.title)).getText().toString());
        assertEquals("立即播放", text(a, R.id.btn_play));
        // Child 1 is the second episode, so epIdx must be 1.
        Intent it = play(ep.getChildAt(1));
        assertEquals(2, it.getIntExtra("id", 0));
        assertEquals("北城旧事", it.getStringExtra("name"));
        assertEquals("http://media.example/poster/2.png", it.getStringExtra("pic"));
        assertEquals(1, it.getIntExtra("epIdx", 0));
        assertEquals("第2集", it.getStringExtra("epName"));
        assertEquals("https://media.example/hls/index.m3u8?v=2&e=2", it.getStringExtra("playUrl"));
        assertEquals(3, eps(it).size());
        assertEquals("第3集", eps(it).get(2).getString("n"));
        assertEquals("https://media.example/hls/index.m3u8?v=2&e=3", eps(it).get(2).getString("u"));
        // This entry's index 2 fits the 3-episode source, so a new detail screen must offer
        // continue play and start at index 2.
        PlayHistory.Entry e = new PlayHistory.Entry();
        e.vodId = 2; e.vodName = "北城旧事"; e.epIdx = 2; e.epName = "第3集"; e.currentTime = 100; e.duration = 1000;
        PlayHistory.get().upsert(e);
        DetailActivity b = open(2);
        assertEquals("继续播放", text(b, R.id.btn_play));
        assertEquals(2, play(b.findViewById(R.id.btn_play)).getIntExtra("epIdx", 0));
    }

    // Job 8 play sources: 线路一/线路二 switch, the second source's episodes play; unknown id shows load_error
    @Test
    public void switchesSourceAndFailsOnUnknownId() {
        // Title 15 has two sources, so two tag buttons are built.
        DetailActivity a = open(15);
        ViewGroup tags = a.findViewById(R.id.tags_bar);
        assertEquals(2, tags.getChildCount());
        assertEquals("线路一", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("线路二", ((TextView) tags.getChildAt(1)).getText().toString());
        tags.getChildAt(1).performClick();
        // Pumps so that the source switch and the grid rebinding are processed before the checks.
        TvHost.pump(100);
        assertTrue(tags.getChildAt(1).isSelected() && !tags.getChildAt(0).isSelected());
        RecyclerView ep = a.findViewById(R.id.ep_grid);
        // The second source has 6 episodes, and its last card plays index 5.
        assertEquals(6, ep.getAdapter().getItemCount());
        Intent it = play(ep.getChildAt(5));
        assertEquals(5, it.getIntExtra("epIdx", 0));
        assertEquals("https://media.example/video.mp4?v=15&e=6", it.getStringExtra("playUrl"));
        for (int i = 0; i < 6; i++)
            assertEquals("https://media.example/video.mp4?v=15&e=" + (i + 1), eps(it).get(i).getString("u"));
        // An unknown id yields null data, so the error view shows and the play button stays
        // disabled as set in onCreate.
        DetailActivity b = open(9999);
        assertTrue(shown(b, R.id.error_view));
        assertFalse(b.findViewById(R.id.btn_play).isEnabled());
    }
}
