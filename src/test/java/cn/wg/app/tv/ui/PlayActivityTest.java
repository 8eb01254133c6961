package cn.wg.app.tv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.PlayHistory;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayActivityTest extends TvTestBase {

    private static Intent play(String... urls) {
        ArrayList<Bundle> eps = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            Bundle b = new Bundle();
            b.putString("n", "第" + (i + 1) + "集");
            b.putString("u", urls[i]);
            eps.add(b);
        }
        return intent(PlayActivity.class).putExtra("id", 7).putExtra("name", "测试片")
                .putExtra("epIdx", 0).putExtra("epName", "第1集").putExtra("playUrl", urls[0])
                .putParcelableArrayListExtra("eps", eps);
    }

    @Test
    public void playsSavesProgressAndMovesToNextEpisode() {
        BillingManager.grantHours(1);
        PlayActivity a = launch(play("http://media.example/hls/index.m3u8?e=1", "http://media.example/video.mp4?e=2"));
        waitFor("progress saved", () -> PlayHistory.get().find(7) != null);
        assertEquals(0, PlayHistory.get().find(7).epIdx);
        assertTrue(text(a, R.id.time_view).matches("00:0\\d / 01:00"));
        ((Button) a.findViewById(R.id.btn_next_ep)).performClick();
        assertEquals("测试片  -  第2集", text(a, R.id.title_bar));
        waitFor("episode 2 saved", () -> PlayHistory.get().find(7).epIdx == 1);
    }
}
