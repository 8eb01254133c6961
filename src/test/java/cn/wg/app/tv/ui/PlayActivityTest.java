/*
 * Tests PlayActivity and PlaybackHttp against media URLs on the test host. Progress is saved to
 * PlayHistory, and a later launch resumes from it. Remote keys seek, pause, move between episodes
 * and go back. A failed source leads to an error dialog, and a pending retry is cancelled on exit.
 * PlaybackHttp falls back from https to http. Episodes are passed as a list of bundles, and
 * PlayHistory is read to see what the activity saved.
 */
package cn.wg.app.tv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.PlayHistory;
import cn.wg.app.tv.util.PlaybackHttp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import static android.view.KeyEvent.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlayActivityTest extends TvTestBase {

    /**
     * Each bundle carries "n" as 第k集 and "u" as the URL. The intent always starts at episode 0
     * with the first URL, vod id 7 and name 测试片.
     */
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

    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
    }

    /**
     * Uses the playback client with a 1 s read timeout. The returned URL is that of the final
     * request, so it shows which scheme actually served the fetch.
     */
    private static String fetch(String url) throws Exception {
        try (Response r = PlaybackHttp.client().newBuilder().readTimeout(1, SECONDS).build().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(r.isSuccessful());
            return r.request().url().toString();
        }
    }

    // job 9: plays, saves progress; the remote's UP/DOWN reach the episode buttons, OK on 下一集 plays episode 2
    @Test
    public void playsSavesProgressAndMovesToNextEpisode() {
        BillingManager.grantHours(1);
        PlayActivity a = launch(play("http://media.example/hls/index.m3u8?e=1", "http://media.example/video.mp4?e=2"));
        // History is keyed by vod id 7, and epIdx 0 is the first episode.
        waitFor("progress saved", () -> PlayHistory.get().find(7) != null);
        assertEquals(0, PlayHistory.get().find(7).epIdx);
        // The clock shows mm:ss of the 60 s stream, still within the first ten seconds.
        assertTrue(text(a, R.id.time_view).matches("00:0\\d / 01:00"));
        tvKey(a, KEYCODE_DPAD_UP); // 上一集 is disabled on the first episode: the focus stays on ▶
        assertTrue(a.findViewById(R.id.btn_toggle).isFocused());
        tvKey(a, KEYCODE_DPAD_DOWN);
        assertTrue(a.findViewById(R.id.btn_next_ep).isFocused());
        tvKey(a, KEYCODE_DPAD_CENTER);
        // The title joins the show name and the episode name with two spaces, a dash and two
        // spaces.
        assertEquals("测试片  -  第2集", text(a, R.id.title_bar));
        // 上一集 is enabled on episode 2, so two UP presses now reach it.
        tvKey(a, KEYCODE_DPAD_UP);
        tvKey(a, KEYCODE_DPAD_UP);
        assertTrue(a.findViewById(R.id.btn_prev_ep).isFocused());
        waitFor("episode 2 saved", () -> PlayHistory.get().find(7).epIdx == 1);
    }

    // job 9: resume from history, OK/left/right/back keys, next episode at the end
    @Test
    public void resumesHandlesKeysAndMovesOnAtTheEnd() {
        BillingManager.grantHours(1);
        PlayHistory.Entry e = new PlayHistory.Entry();
        // A saved position of 30 of 60 s is resumable, so playback must start near 30 s.
        e.vodId = 7; e.vodName = "测试片"; e.epIdx = 0; e.currentTime = 30; e.duration = 60;
        PlayHistory.get().upsert(e);
        PlayActivity a = launch(play("http://media.example/hls/index.m3u8?e=1", "http://media.example/video.mp4?e=2"));
        waitFor("ready", () -> !shown(a, R.id.center_loading));
        assertTrue(text(a, R.id.time_view), text(a, R.id.time_view).matches("00:3\\d / 01:00"));
        // RIGHT moves the clock from the 30s into the 40s, and LEFT brings it back.
        key(a, KEYCODE_DPAD_RIGHT);
        assertTrue(text(a, R.id.time_view).matches("00:4\\d / 01:00"));
        key(a, KEYCODE_DPAD_LEFT);
        assertTrue(text(a, R.id.time_view).matches("00:3\\d / 01:00"));
        // Controls auto-hide. The first OK only shows them, the second pauses (▶ and the big play
        // icon), and the third resumes.
        waitFor("hidden controls", () -> !shown(a, R.id.top_bar));
        key(a, KEYCODE_DPAD_CENTER);
        assertTrue(shown(a, R.id.top_bar));
        assertEquals("❚❚", text(a, R.id.btn_toggle));
        key(a, KEYCODE_DPAD_CENTER);
        assertEquals("▶", text(a, R.id.btn_toggle));
        assertTrue(shown(a, R.id.big_play));
        key(a, KEYCODE_DPAD_CENTER);
        waitFor("playing", () -> text(a, R.id.btn_toggle).equals("❚❚"));
        // Two more seeks run episode 1 past its end, so episode 2 starts. The finished entry is
        // removed, which makes find(7) null.
        key(a, KEYCODE_DPAD_RIGHT);
        key(a, KEYCODE_DPAD_RIGHT);
        waitFor("episode 2", () -> text(a, R.id.title_bar).endsWith("第2集"));
        assertNull(PlayHistory.get().find(7));
        // MENU shows the controls, and the first BACK only hides them. The activity finishes only
        // on the second BACK.
        key(a, KEYCODE_MENU);
        key(a, KEYCODE_BACK);
        assertFalse(shown(a, R.id.top_bar) || a.isFinishing());
        key(a, KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    // job 9: a dead URL is retried once over http, then the error dialog offers to leave
    @Test
    public void deadUrlRetriesOverHttpThenShowsError() throws Exception {
        BillingManager.grantHours(1);
        PlayActivity a = launch(play("http://media.example/dead.mp4"));
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("播放失败", shadowOf(d).getTitle().toString());
        // After the failed source and its retry, an https request to the same host is served over
        // http.
        assertTrue(fetch("https://media.example/poster/1.png").startsWith("http://media.example/"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("left", a::isFinishing);
    }

    // rule: leaving while the retry waits creates no new player
    @Test
    public void leavingCancelsThePendingRetry() throws Exception {
        BillingManager.grantHours(1);
        // The query makes this source URL distinct from the one used by the previous test. The
        // waitFor below runs until sourceRetryCount is 1, meaning a retry is scheduled.
        PlayActivity a = launch(play("http://media.example/dead.mp4?leave"));
        Field retries = PlayActivity.class.getDeclaredField("sourceRetryCount"), player = PlayActivity.class.getDeclaredField("player");
        retries.setAccessible(true);
        player.setAccessible(true);
        waitFor("retry pending", () -> { try { return retries.getInt(a) == 1; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        a.finish();
        TvHost.pump(0);
        // Runs 2000 ms of delayed work, long enough for a retry that survived finish to fire, yet
        // the player field must stay null.
        TvHost.pump(2000);
        assertTrue(a.isDestroyed());
        assertNull(player.get(a));
    }

    // rule: PlaybackHttp falls back to http when TLS fails, and marked hosts go straight to http
    @Test
    public void playbackHttpFallsBackToHttp() throws Exception {
        // The TLS handshake to port 80 fails, so the request falls back to http, and the default
        // port drops out of the URL.
        assertEquals("http://media.example/video.mp4", fetch("https://media.example:80/video.mp4"));
        // This host completes TLS, so https is kept.
        assertEquals("https://tv-api.example/live.txt", fetch("https://tv-api.example/live.txt"));
        // Marking any URL of a host sends later requests to that host straight to http, even for
        // other paths.
        PlaybackHttp.markHttpOnly("https://tv-api.example/x");
        assertEquals("http://tv-api.example/live.txt", fetch("https://tv-api.example/live.txt"));
    }
}
