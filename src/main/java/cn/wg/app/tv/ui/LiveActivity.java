/*
 * Plays live TV channels full screen with ExoPlayer. The channel list is loaded asynchronously
 * through LiveManager, and the first entry starts once it arrives. playChannel chooses a channel
 * and resets the retry count; startCurrentChannel rebuilds the media source for currentIndex and
 * is also reused by the delayed reconnect after a player error. Remote keys switch channels,
 * toggle pause or drive a side list that a single, resettable hide timer closes. Title hiding,
 * list hiding and reconnects are all Runnables posted on one main-thread handler, so the lifecycle
 * callbacks cancel or re-post them.
 */
package cn.wg.app.tv.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.adapter.LiveChannelAdapter;
import cn.wg.app.tv.model.LiveChannel;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.LiveManager;
import cn.wg.app.tv.util.MediaRetryPolicy;
import cn.wg.app.tv.util.PlaybackHttp;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import java.util.List;
import java.util.Locale;

/**
 * 纯直播页:
 *  · 全屏铺满 SurfaceView 播放当前频道
 *  · 顶部浮层显示当前频道名(切台时短暂显示)
 *  · 按左键呼出左侧频道列表,按返回键或超时自动关闭
 *  · 画面聚焦时按 ▲▼ 切台,按 确认 暂停/继续播放
 *  · 播放 ERROR 时有限次数自动重连当前频道(见 MediaRetryPolicy)
 */
public class LiveActivity extends Activity implements Player.EventListener {

    /**
     * User-Agent string passed to every OkHttp data source built for playback.
     */
    private static final String UA =
            "Mozilla/5.0 (Linux; U; Android TV; WGTV) AppleWebKit/537 (KHTML, like Gecko) Chrome/75 Safari/537";

    /**
     * Consecutive errors tolerated on one channel before giving up. It pairs with reconnectTries,
     * which reaching READY or a fresh playChannel resets to zero.
     */
    private static final int MAX_RECONNECT = 6;
    /**
     * Indexed by reconnectTries after it has been incremented. The first error waits at index 1
     * (2000 ms), the third at index 3 (3000 ms), and the sixth is clamped to index 5 (5000 ms).
     */
    private static final long[] RECONNECT_DELAYS_MS = {2000, 2000, 3000, 3000, 5000, 5000};
    /**
     * Idle time after which the channel list closes; every list interaction restarts this count.
     */
    private static final long SIDE_AUTO_HIDE_MS = 5000;

    private SurfaceView surface;
    private FrameLayout playerFrame;
    private View centerLoading;
    private TextView channelTitle;
    private TextView errorView;
    private RecyclerView channelList;
    private View sidePanel;
    private View sideDivider;

    private SimpleExoPlayer player;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LiveChannelAdapter adapter;
    private List<LiveChannel> channels;
    /**
     * Index into channels of the channel playing; -1 until the list loads.
     */
    private int currentIndex = -1;
    /**
     * True only from STATE_READY until the next channel start or error. It gates pause toggling
     * and decides whether buffering shows the spinner.
     */
    private boolean prepared = false;
    /**
     * Consecutive failures on the current channel, shown to the user as n/6.
     */
    private int reconnectTries = 0;
    private Runnable titleHide;
    private Runnable sideHide;
    /**
     * Handle of the posted reconnect, kept so it can be removed; null means no reconnect is
     * pending.
     */
    private Runnable reconnectTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the gate returns true the method returns at once, so no views or player are set up.
        if (BillingManager.gate(this)) return;
        // Keeps the screen on while the page is shown, since live TV has no user input for long
        // stretches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_live);

        surface = findViewById(R.id.surface);
        playerFrame = findViewById(R.id.player_frame);
        centerLoading = findViewById(R.id.center_loading);
        channelTitle = findViewById(R.id.channel_title);
        errorView = findViewById(R.id.error_view);
        channelList = findViewById(R.id.channel_list);
        sidePanel = findViewById(R.id.side_panel);
        sideDivider = findViewById(R.id.side_divider);

        channelList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LiveChannelAdapter(this);
        adapter.setOnChannelClicked(new LiveChannelAdapter.OnChannelClicked() {
            @Override
            public void onChannelClicked(int channelIndex, LiveChannel channel) {
                playChannel(channelIndex);
                // 焦点回到画面,方便连按 ▲▼ 连续换台
                playerFrame.requestFocus();
                // Starts the 5-second hide timer so the list closes by itself after a pick.
                scheduleHideSide();
            }
        });
        channelList.setAdapter(adapter);

        // 让首个 focus 落在画面上,按 ▲▼ 可以直接切台
        playerFrame.setFocusable(true);
        playerFrame.setFocusableInTouchMode(true);

        // The player must exist before loadChannels, because its callback can start playback
        // through playChannel.
        createPlayer();
        loadChannels();

        // 进页自动抢焦点到播放画面
        playerFrame.post(new Runnable() {
            @Override public void run() { playerFrame.requestFocus(); }
        });
    }

    private void loadChannels() {
        centerLoading.setVisibility(View.VISIBLE);
        LiveManager.load(new LiveManager.LoadCallback() {
            @Override
            public void onLoaded(List<LiveChannel> list) {
                // Stored before calling playChannel, which returns early while channels is null.
                channels = list;
                adapter.setData(list);
                // An empty list is treated like a load failure: the callback's own onError shows
                // the message, and no channel is started.
                if (!list.isEmpty()) playChannel(0);
                else onError(null);
            }

            @Override
            public void onError(Exception e) {
                // After a failed first load, channels stays null, so channel switching and
                // reconnects do nothing.
                centerLoading.setVisibility(View.GONE);
                errorView.setText("直播列表加载失败\n请按返回键退出后重试");
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void createPlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        // Network wake mode keeps the CPU and Wi-Fi locks held while streaming.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setVideoSurfaceView(surface);
        // Registers the activity so onPlayerStateChanged and onPlayerError drive the overlays.
        player.addListener(this);
    }

    private OkHttpDataSourceFactory buildDataSourceFactory() {
        // Each media source gets a new factory built on the HTTP client supplied by PlaybackHttp.
        return new OkHttpDataSourceFactory(PlaybackHttp.client(), UA);
    }

    private MediaSource buildMediaSource(String url) {
        OkHttpDataSourceFactory dsf = buildDataSourceFactory();
        // A fresh MediaRetryPolicy handles load errors inside the player; failures it does not
        // absorb surface as onPlayerError.
        MediaRetryPolicy policy = new MediaRetryPolicy();
        Uri uri = Uri.parse(url);
        String lower = url.toLowerCase(Locale.US);
        if (lower.contains(".m3u8")) {
            // With chunkless preparation off, HLS preparation loads media segments to learn track
            // formats, instead of relying only on playlist attributes.
            return new HlsMediaSource.Factory(dsf)
                    .setAllowChunklessPreparation(false)
                    .setLoadErrorHandlingPolicy(policy)
                    .createMediaSource(uri);
        }
        return new ProgressiveMediaSource.Factory(dsf)
                .setLoadErrorHandlingPolicy(policy)
                .createMediaSource(uri);
    }

    private void playChannel(int index) {
        // Calls made before loading, or with an index out of range, are ignored. Otherwise a
        // user-chosen channel cancels any pending reconnect and starts with a clean retry count.
        if (channels == null || index < 0 || index >= channels.size()) return;
        cancelReconnect();
        reconnectTries = 0;
        currentIndex = index;
        startCurrentChannel();
    }

    /** 实际启动/重启当前频道播放(重连时保持 currentIndex 与已重连的次数) */
    private void startCurrentChannel() {
        // Unlike playChannel, this keeps reconnectTries, so repeated reconnects keep counting
        // toward the limit.
        if (channels == null || currentIndex < 0 || currentIndex >= channels.size()) return;
        LiveChannel channel = channels.get(currentIndex);
        // Cleared so the new stream's buffering shows the spinner and Enter does not toggle pause
        // until READY.
        prepared = false;
        errorView.setVisibility(View.GONE);
        centerLoading.setVisibility(View.VISIBLE);
        showChannelTitle(channel.name);

        // 标记当前 item 选中态
        int adapterPos = adapter.setSelectedChannel(currentIndex);
        if (adapterPos >= 0) channelList.scrollToPosition(adapterPos);
        // 切台时刷新自动隐藏计时
        if (sidePanel.getVisibility() == View.VISIBLE) {
            scheduleHideSide();
        }

        try {
            // Stopping first drops the previous stream before the new source is set and prepared.
            player.stop();
            player.setMediaSource(buildMediaSource(channel.url));
            player.setPlayWhenReady(true);
            player.prepare();
        } catch (Throwable t) {
            // An exception while building or preparing goes straight to the final error; no
            // reconnect is scheduled, because no player error was raised.
            showChannelError();
        }
    }

    private void scheduleReconnect() {
        cancelReconnect();
        // Clamped to the last slot, so any count of 5 or more waits 5000 ms, and a count of 0
        // would wait 2000 ms.
        long delay = RECONNECT_DELAYS_MS[Math.min(reconnectTries, RECONNECT_DELAYS_MS.length - 1)];
        reconnectTask = new Runnable() {
            @Override public void run() {
                // Cleared before restarting, so the task no longer counts as pending for
                // cancelReconnect and onResume.
                reconnectTask = null;
                startCurrentChannel();
            }
        };
        mHandler.postDelayed(reconnectTask, delay);
    }

    private void cancelReconnect() {
        if (reconnectTask != null) {
            mHandler.removeCallbacks(reconnectTask);
            reconnectTask = null;
        }
    }

    /**
     * Clamps instead of wrapping. At index 0, a delta of -1 gives next 0, which equals
     * currentIndex, so nothing restarts; the last index with +1 behaves the same way.
     */
    private void switchChannel(int delta) {
        if (channels == null || channels.isEmpty()) return;
        int next = currentIndex + delta;
        if (next < 0) next = 0;
        if (next >= channels.size()) next = channels.size() - 1;
        if (next != currentIndex) playChannel(next);
    }

    private void showSidePanel() {
        sidePanel.setVisibility(View.VISIBLE);
        sideDivider.setVisibility(View.VISIBLE);
        // 焦点转到列表中正在播放的那一项,按 ▲▼ 可继续选台
        int pos = adapter.getAdapterPosition(currentIndex);
        // findViewByPosition returns null for a row that is not laid out, in which case focus goes
        // to the RecyclerView itself.
        View target = (pos >= 0 && channelList.getLayoutManager() != null)
                ? channelList.getLayoutManager().findViewByPosition(pos)
                : null;
        if (target != null) target.requestFocus();
        else channelList.requestFocus();
        scheduleHideSide();
    }

    private void scheduleHideSide() {
        // Only one hide task is pending at a time. Each call removes the previous one, so the 5 s
        // count starts again from the latest interaction.
        if (sideHide != null) mHandler.removeCallbacks(sideHide);
        sideHide = new Runnable() {
            @Override public void run() { hideSidePanel(); }
        };
        mHandler.postDelayed(sideHide, SIDE_AUTO_HIDE_MS);
    }

    private void hideSidePanel() {
        // An already hidden panel returns early and leaves focus untouched.
        if (sidePanel.getVisibility() != View.VISIBLE) return;
        // Focus is moved back to the picture only if the list held it, so focus elsewhere is left
        // alone.
        sidePanel.setVisibility(View.GONE);
        sideDivider.setVisibility(View.GONE);
        // 焦点回到画面,立即可按 ▲▼ 切台
        if (channelList.hasFocus()) playerFrame.requestFocus();
    }

    private void showChannelTitle(String name) {
        channelTitle.setText(name);
        channelTitle.setVisibility(View.VISIBLE);
        // Replaces any earlier title timer, so rapid switching keeps the name up until 3000 ms
        // after the last switch.
        if (titleHide != null) mHandler.removeCallbacks(titleHide);
        titleHide = new Runnable() {
            @Override public void run() { channelTitle.setVisibility(View.GONE); }
        };
        mHandler.postDelayed(titleHide, 3000);
    }

    private void showChannelError() {
        // Final state for a channel: nothing retries after this until the user picks a channel.
        centerLoading.setVisibility(View.GONE);
        errorView.setText("该频道暂时无法播放\n请按 ▲▼ 键切换其他频道");
        errorView.setVisibility(View.VISIBLE);
    }

    // Player.EventListener
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // READY marks the stream as playable and clears the count, so a later dropout starts again
        // at 1 of 6.
        if (playbackState == Player.STATE_READY) {
            prepared = true;
            reconnectTries = 0;
            centerLoading.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        } else if (playbackState == Player.STATE_BUFFERING) {
            // Rebuffering after READY keeps the picture without the spinner; only the initial load
            // shows it.
            if (!prepared) centerLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // 有限次数自动重连同一频道,而不是立刻报错
        prepared = false;
        centerLoading.setVisibility(View.GONE);
        // The count is checked before it is incremented. Errors 1 through 6 each schedule a
        // reconnect, and the seventh in a row shows the final error.
        if (reconnectTries < MAX_RECONNECT && channels != null
                && currentIndex >= 0 && currentIndex < channels.size()) {
            reconnectTries++;
            errorView.setText("信号中断，正在重连(" + reconnectTries + "/" + MAX_RECONNECT + ")…");
            errorView.setVisibility(View.VISIBLE);
            scheduleReconnect();
        } else {
            showChannelError();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 焦点已在频道列表上时,▲▼ 不拦截,交给列表自己处理
        boolean listFocused = channelList.hasFocus();
        // Both states are read once, before any branch changes focus or visibility during this
        // event.
        boolean panelOpen = sidePanel.getVisibility() == View.VISIBLE;

        // Back with the panel closed falls through to the default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && panelOpen) {
            // 先收列表,不直接退出
            hideSidePanel();
            return true;
        }
        switch (keyCode) {
            // Media next and previous switch channels whatever has focus.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                switchChannel(1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                switchChannel(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // 画面聚焦时直接切台;列表聚焦时交给 RecyclerView 处理
                if (!listFocused) {
                    switchChannel(-1);
                    return true;
                }
                // The key goes on to default handling so focus can move within the list, and the
                // hide timer restarts.
                scheduleHideSide();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!listFocused) {
                    switchChannel(1);
                    return true;
                }
                scheduleHideSide();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The first Left press opens the list. With the list already open but focus on the
                // picture, Left moves focus back to the playing row, using the same lookup as
                // showSidePanel.
                if (!panelOpen) {
                    showSidePanel();
                    return true;
                }
                if (!listFocused) {
                    // 回焦点到当前频道
                    int pos = adapter.getAdapterPosition(currentIndex);
                    View target = (pos >= 0 && channelList.getLayoutManager() != null)
                            ? channelList.getLayoutManager().findViewByPosition(pos)
                            : null;
                    if (target != null) target.requestFocus();
                    else channelList.requestFocus();
                    scheduleHideSide();
                    return true;
                }
                // 列表中按 ◀ 不关闭面板
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 在列表里往右 → 焦点回到画面,面板稍后自动隐藏
                if (listFocused) {
                    // Consumed so the press only moves focus out of the list; the panel closes on
                    // its timer.
                    playerFrame.requestFocus();
                    scheduleHideSide();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (listFocused) {
                    // 重新计时,不 return,让 RecyclerView item 自己派发 click 事件
                    scheduleHideSide();
                } else if (player != null && prepared) {
                    // 画面聚焦时按确认:暂停/继续
                    if (player.getPlayWhenReady()) player.setPlayWhenReady(false);
                    else player.setPlayWhenReady(true);
                    // Toggling playWhenReady pauses or resumes without dropping the loaded stream.
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // 画面焦点下才作为全局暂停媒体键
                if (!listFocused && player != null && prepared) {
                    if (player.getPlayWhenReady()) player.setPlayWhenReady(false);
                    else player.setPlayWhenReady(true);
                    return true;
                }
                break;
            default:
                break;
        }
        // Any key not consumed above gets the standard Activity handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pending reconnect is held while paused (reconnectTask stays set), and onResume
        // schedules it again, the last one too.
        if (reconnectTask != null) mHandler.removeCallbacks(reconnectTask);
        // Any Throwable from pausing is swallowed so the lifecycle call always completes.
        try { if (player != null) player.pause(); } catch (Throwable ignore) { }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // prepared is true only after READY and before any error, so play() resumes a stream
        // that had loaded or is still loading, never one that failed.
        if (prepared || (player != null && player.getPlaybackState() == Player.STATE_BUFFERING)) {
            try { player.play(); } catch (Throwable ignore) { }
        } else if (reconnectTask != null) {
            // Re-posting through scheduleReconnect takes a fresh delay from the current
            // reconnectTries.
            scheduleReconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every pending task is removed so no Runnable touches views or the released player after
        // destroy.
        if (titleHide != null) mHandler.removeCallbacks(titleHide);
        if (sideHide != null) mHandler.removeCallbacks(sideHide);
        cancelReconnect();
        try {
            if (player != null) {
                // The surface is detached from the player before it is released.
                player.setVideoSurfaceView(null);
                player.release();
            }
        } catch (Throwable ignore) { }
        // Nulling the field makes the null checks in onPause, onResume and key handling skip the
        // player afterwards.
        player = null;
    }
}
