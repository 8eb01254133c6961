/*
 * Plays one episode at a time from an episode list passed in the launch intent, using an ExoPlayer
 * whose HTTP loading goes through the OkHttp client from PlaybackHttp, with an overlay driven by a
 * TV remote. onCreate reads the intent, looks up a saved position in PlayHistory, builds the
 * player and calls startPlay. The player's callbacks then set the shared flags prepared,
 * resumedSeeked and sourceRetryCount, which the key handlers, switchEp and the lifecycle methods
 * read. A five-second main-thread timer refreshes the time and progress views and writes the
 * position to PlayHistory, as do episode switches, onPause and onDestroy. A failed source is
 * retried once after a delay before an error dialog offers to leave.
 */
package cn.wg.app.tv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.model.EpisodeInfo;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.MediaRetryPolicy;
import cn.wg.app.tv.util.PlayHistory;
import cn.wg.app.tv.util.PlaybackHttp;
import cn.wg.app.tv.util.UiUtils;
import cn.wg.app.tv.util.UrlUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 视频播放页。
 *
 * 播放器：exoplayer2 + exoplayer2-ext-okhttp 扩展（网络请求走
 * {@link PlaybackHttp} 提供的 OkHttp 客户端）。
 *
 * 控件：
 *   顶栏：标题 + 集名 + 返回按钮
 *   底栏：上/下集、播放/暂停、时间、进度条
 *   居中：加载指示、播放按钮
 *
 * 进度持久化：每 5 秒保存一次历史；进入时查 PlayHistory 决定是否续播。
 * 错误处理：PlaybackHttp.markHttpOnly + 延时重试一次。
 */
public class PlayActivity extends Activity implements Player.EventListener {

    /**
     * User-Agent sent with every media request through the OkHttp data source factory.
     */
    private static final String UA =
        "Mozilla/5.0 (Linux; U; Android TV; WGTV) AppleWebKit/537 (KHTML, like Gecko) Chrome/75 Safari/537";

    /**
     * Step used by the remote's left/right and rewind/fast-forward keys, in milliseconds.
     */
    private static final int SEEK_STEP_MS = 10_000;
    /**
     * 播放源失败后的重试次数。
     */
    private static final int MAX_SOURCE_RETRY = 1;

    // ── 视图 ──
    private SurfaceView surface;
    private View topBar;
    private View bottomControls;
    private View centerLoading;
    private TextView titleBar;
    private TextView timeView;
    private TextView bigPlay;
    private Button btnBack, btnToggle, btnPrevEp, btnNextEp;
    private ProgressBar progress;
    private FrameLayout centerFrame;

    // ── 状态 ──
    private int vodId;
    private String vodName;
    private String vodPic;
    /**
     * Index into episodes of the episode now loaded; switchEp bounds-checks against it, and it
     * sets the enabled state of the previous and next buttons.
     */
    private int epIdx;
    private String epName;
    /**
     * Filled once in onCreate from the "eps" bundles; when the list is empty both episode buttons
     * are disabled and switchEp ignores every index.
     */
    private List<EpisodeInfo> episodes = new ArrayList<>();
    private String playUrl;
    private String effectiveUrl;  // 实际用来播放的 URL

    private SimpleExoPlayer player;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable progressUpdate;
    private Runnable controlsHide;
    private boolean controlsVisible = true;
    /**
     * Position in whole seconds to seek to when the current source first becomes ready; 0 means
     * play from the start.
     */
    private int resumeSec = 0;
    /**
     * Set after that single resume seek, so later READY transitions, such as after a user seek and
     * a rebuffer, don't jump back.
     */
    private boolean resumedSeeked = false;
    /**
     * True once the current source has reached STATE_READY; cleared on end, on error and on
     * episode switch, so the timer and the save paths stop reading positions.
     */
    private boolean prepared = false;
    /**
     * Retries spent on the current source; reset on READY and on episode switch, so each source
     * gets MAX_SOURCE_RETRY fresh retries.
     */
    private int sourceRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 付费拦截
        if (BillingManager.gate(this)) return;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play);

        surface = findViewById(R.id.surface);
        topBar = findViewById(R.id.top_bar);
        bottomControls = findViewById(R.id.bottom_controls);
        centerLoading = findViewById(R.id.center_loading);
        titleBar = findViewById(R.id.title_bar);
        timeView = findViewById(R.id.time_view);
        bigPlay = findViewById(R.id.big_play);
        btnBack = findViewById(R.id.btn_back);
        btnToggle = findViewById(R.id.btn_toggle);
        btnPrevEp = findViewById(R.id.btn_prev_ep);
        btnNextEp = findViewById(R.id.btn_next_ep);
        progress = findViewById(R.id.progress);
        centerFrame = (FrameLayout) bigPlay.getParent();

        // ── 解析 intent ──
        Intent it = getIntent();
        if (it != null) {
            vodId = it.getIntExtra("id", 0);
            vodName = it.getStringExtra("name");
            vodPic = UrlUtils.toHttp(it.getStringExtra("pic"));
            epIdx = it.getIntExtra("epIdx", 0);
            epName = it.getStringExtra("epName");
            playUrl = it.getStringExtra("playUrl");
            // Each bundle carries "n" as the episode name and "u" as its URL, which goes through
            // UrlUtils.toHttps, as playUrl does below.
            ArrayList<Bundle> raw = it.getParcelableArrayListExtra("eps");
            episodes.clear();
            if (raw != null) {
                for (Bundle b : raw) {
                    String n = b.getString("n");
                    String u = UrlUtils.toHttps(b.getString("u"));
                    episodes.add(new EpisodeInfo(n, u));
                }
            }
        }

        // Builds "name  -  episode", e.g. "A" and "Ep 2" give "A  -  Ep 2"; either part is dropped
        // when it is empty.
        titleBar.setText((TextUtils.isEmpty(vodName) ? "" : vodName)
            + (TextUtils.isEmpty(epName) ? "" : "  -  " + epName));

        bigPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlay(); }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlay(); }
        });
        btnPrevEp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchEp(epIdx - 1); }
        });
        btnNextEp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchEp(epIdx + 1); }
        });
        // With one episode, size() - 1 is 0, so both buttons start disabled; with none, -1 also
        // disables next.
        btnPrevEp.setEnabled(epIdx > 0);
        btnNextEp.setEnabled(epIdx < episodes.size() - 1);

        // The spinner stays up until STATE_READY or playback starts; the big play button appears
        // only for an empty URL, the end of the last episode or a pause.
        centerLoading.setVisibility(View.VISIBLE);
        bigPlay.setVisibility(View.GONE);
        showControls();
        prepareProgressTimer();

        // ── 续播 ──
        PlayHistory.Entry saved = PlayHistory.get().find(vodId);
        if (saved != null && saved.epIdx == epIdx && saved.shouldResume()) {
            resumeSec = saved.currentTime;
        }

        effectiveUrl = UrlUtils.toHttps(playUrl);
        if (player == null) createPlayer();
        startPlay(effectiveUrl);
    }

    private void prepareProgressTimer() {
        // Cancelling any previous instance keeps a single chain of ticks alive.
        if (progressUpdate != null) mHandler.removeCallbacks(progressUpdate);
        // Each tick refreshes the views and saves history only while prepared, but it always
        // reschedules itself, so the chain runs until onDestroy removes it.
        progressUpdate = new Runnable() {
            @Override public void run() {
                if (player != null && prepared) {
                    try {
                        long pos = player.getCurrentPosition();
                        long dur = player.getDuration();
                        updateTimeViews((int) pos, (int) dur);
                        saveProgress((int) pos, (int) dur);
                    } catch (Throwable ignore) {}
                }
                mHandler.postDelayed(this, 5000);
            }
        };
        mHandler.postDelayed(progressUpdate, 5000);
    }

    private void scheduleHideControls() {
        // Each call restarts the 5 s countdown, so every key that shows the controls keeps them up
        // for another 5 s.
        if (controlsHide != null) mHandler.removeCallbacks(controlsHide);
        controlsHide = new Runnable() {
            @Override public void run() {
                // The controls hide only while playing; if playback is paused when the countdown
                // ends, they stay visible until BACK hides them.
                if (player != null && player.isPlaying()) hideControls();
            }
        };
        mHandler.postDelayed(controlsHide, 5000);
    }

    private void showControls() {
        controlsVisible = true;
        topBar.setVisibility(View.VISIBLE);
        bottomControls.setVisibility(View.VISIBLE);
        scheduleHideControls();
    }

    private void hideControls() {
        controlsVisible = false;
        topBar.setVisibility(View.GONE);
        bottomControls.setVisibility(View.GONE);
        // Also hides the big play button, so hidden controls show no centre button even while
        // paused.
        bigPlay.setVisibility(View.GONE);
    }

    private void updateTimeViews(int pos, int dur) {
        // Integer division to whole seconds, e.g. 65,400 ms becomes 65 s.
        int secPos = pos / 1000;
        int secDur = dur / 1000;
        // A duration of 0 s or less, such as an unknown length, shows "--:--" and leaves the
        // progress bar untouched.
        if (secDur <= 0) {
            timeView.setText(UiUtils.fmtTime(secPos) + " / --:--");
        } else {
            timeView.setText(UiUtils.fmtTime(secPos) + " / " + UiUtils.fmtTime(secDur));
            // 1000L forces long arithmetic; e.g. 65 s of 1800 s gives 65000 / 1800 = 36, per mille
            // of the duration.
            int p = (int) (1000L * secPos / secDur);
            progress.setProgress(p);
        }
        try {
            int buf = player.getBufferedPercentage();
            // Buffered percent times 10 puts it on the same per-mille scale, e.g. 40% gives 400.
            if (buf > 0) progress.setSecondaryProgress(buf * 10);
        } catch (Throwable ignore) {}

        // Applies the same label rule as onIsPlayingChanged on every tick.
        boolean isPlaying = player != null && prepared && player.isPlaying();
        btnToggle.setText(isPlaying ? "❚❚" : "▶");
        if (isPlaying) {
            bigPlay.setVisibility(View.GONE);
            centerLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Stores whole seconds and writes nothing when duration / 1000 is 0 or less, so sources of
     * unknown or sub-second length add no history; each call upserts one entry carrying vodId and
     * the current episode.
     */
    private void saveProgress(int posMs, int durMs) {
        int sp = posMs / 1000;
        int sd = durMs / 1000;
        if (sd <= 0) return;
        PlayHistory.Entry e = new PlayHistory.Entry();
        e.vodId = vodId;
        e.vodName = vodName;
        e.vodPic = vodPic;
        e.epIdx = epIdx;
        e.epName = epName;
        e.currentTime = sp;
        e.duration = sd;
        PlayHistory.get().upsert(e);
    }

    // ───────────────────────── Player ─────────────────────────

    private void createPlayer() {
        // Built once per activity; startPlay reuses it and replaces the media source for each
        // episode or retry.
        player = new SimpleExoPlayer.Builder(this).build();
        // Network wake mode keeps the device and Wi-Fi awake while the player streams.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setVideoSurfaceView(surface);
        // The activity itself receives the state, playing and error callbacks.
        player.addListener(this);
    }

    private OkHttpDataSourceFactory buildDataSourceFactory() {
        return new OkHttpDataSourceFactory(PlaybackHttp.client(), UA);
    }

    /**
     * Chooses by URL text: any URL containing ".m3u8" in any letter case, query string included,
     * loads as HLS, and everything else, e.g. an .mp4 link, goes through the progressive
     * extractor. Both share the OkHttp factory and use a new MediaRetryPolicy for load errors.
     */
    private MediaSource buildMediaSource(String url) {
        OkHttpDataSourceFactory ds = buildDataSourceFactory();
        MediaRetryPolicy policy = new MediaRetryPolicy();
        Uri uri = Uri.parse(url);
        String lower = url.toLowerCase(Locale.US);
        if (lower.contains(".m3u8")) {
            // With chunkless preparation off, the player loads media segments to learn the track
            // formats instead of relying on the playlist alone.
            return new HlsMediaSource.Factory(ds)
                .setAllowChunklessPreparation(false)
                .setLoadErrorHandlingPolicy(policy)
                .createMediaSource(uri);
        }
        return new ProgressiveMediaSource.Factory(ds)
            .setLoadErrorHandlingPolicy(policy)
            .createMediaSource(uri);
    }

    /**
     * An empty URL swaps the spinner for the big play button and shows no dialog; any exception
     * while building or preparing the source opens the error dialog with no message.
     */
    private void startPlay(String u) {
        if (player == null) createPlayer();
        if (TextUtils.isEmpty(u)) {
            centerLoading.setVisibility(View.GONE);
            bigPlay.setVisibility(View.VISIBLE);
            return;
        }
        try {
            MediaSource src = buildMediaSource(u);
            player.setMediaSource(src);
            // Set before prepare so playback starts as soon as the source is ready.
            player.setPlayWhenReady(true);
            player.prepare();
        } catch (Throwable ex) {
            showPlayError();
        }
    }

    // ── exo2 Player.EventListener ──

    @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {
        if (state == Player.STATE_READY) {
            prepared = true;
            sourceRetryCount = 0;
            centerLoading.setVisibility(View.GONE);
            // The seek happens once per source; resumeSec is in seconds, e.g. 754 s seeks to
            // 754000 ms.
            if (!resumedSeeked && resumeSec > 0) {
                try { player.seekTo(resumeSec * 1000L); } catch (Throwable ignore) {}
                resumedSeeked = true;
            }
            try {
                updateTimeViews((int) player.getCurrentPosition(), (int) player.getDuration());
            } catch (Throwable ignore) {}
        } else if (state == Player.STATE_BUFFERING) {
            // Rebuffering after the first READY keeps the spinner hidden.
            if (!prepared) centerLoading.setVisibility(View.VISIBLE);
        } else if (state == Player.STATE_ENDED) {
            prepared = false;
            handleEnded();
        }
    }

    @Override public void onIsPlayingChanged(boolean isPlaying) {
        btnToggle.setText(isPlaying ? "❚❚" : "▶");
        if (isPlaying) {
            bigPlay.setVisibility(View.GONE);
            centerLoading.setVisibility(View.GONE);
        }
    }

    /**
     * With MAX_SOURCE_RETRY 1, the first error sees a count of 0 and retries the same effectiveUrl
     * after 1.5 s; a second error before any READY sees a count of 1 and opens the dialog with the
     * exception message.
     */
    @Override public void onPlayerError(ExoPlaybackException e) {
        prepared = false;
        if (sourceRetryCount < MAX_SOURCE_RETRY) {
            sourceRetryCount++;
            // https 源失败 → 标记为仅 http 后重试
            if (effectiveUrl != null && effectiveUrl.startsWith("https")) {
                // Only https URLs are reported to PlaybackHttp before the retry.
                PlaybackHttp.markHttpOnly(effectiveUrl);
            }
            centerLoading.setVisibility(View.VISIBLE);
            bigPlay.setVisibility(View.GONE);
            // The retry runs on mHandler, so removeCallbacksAndMessages in onDestroy cancels it if
            // the activity closes within the delay.
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    startPlay(effectiveUrl);
                }
            }, 1500);
            return;
        }
        centerLoading.setVisibility(View.GONE);
        String msg = "";
        if (e != null) {
            try { msg = e.getMessage(); } catch (Throwable ignore) {}
            if (msg == null) msg = "";
        }
        showPlayError(msg);
    }

    private void handleEnded() {
        // An unknown or non-positive duration becomes 1 ms, and saveProgress then computes 0 s and
        // writes nothing.
        long dur = (player != null) ? player.getDuration() : 0L;
        if (dur <= 0) dur = 1L;
        saveProgress((int) dur, (int) dur);
        // Moves on to the next episode automatically; after the last one it leaves the big play
        // button showing.
        if (epIdx < episodes.size() - 1) {
            switchEp(epIdx + 1);
        } else {
            bigPlay.setVisibility(View.VISIBLE);
            btnToggle.setText("▶");
        }
    }

    /**
     * The positive button finishes the activity; the negative button or a cancel leaves it on the
     * failed player. Any exception while building or showing the dialog is swallowed.
     */
    private void showPlayError(String msgParam) {
        try {
            String msg = (msgParam != null && msgParam.length() > 0)
                ? ("视频源无法加载，是否返回上一页？\n\n错误信息: " + msgParam)
                : "视频源无法加载，是否返回上一页？";
            AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("播放失败")
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        PlayActivity.this.finish();
                    }
                })
                .setNegativeButton("取消", null)
                .setCancelable(true)
                .create();
            dlg.show();
        } catch (Throwable ignore) {}
    }

    private void showPlayError() {
        showPlayError("");
    }

    // ───────────────────────── 交互 ─────────────────────────

    private void togglePlay() {
        if (player == null) return;
        int st = player.getPlaybackState();
        // Ignored while idle or ended, so it can't restart a finished or failed source.
        if (st == Player.STATE_IDLE || st == Player.STATE_ENDED) return;
        try {
            // Pauses only when actually playing; any other ready state, such as paused or
            // buffering, calls play.
            if (player.getPlayWhenReady() && player.isPlaying()) {
                player.pause();
                btnToggle.setText("▶");
                bigPlay.setVisibility(View.VISIBLE);
                showControls();
            } else {
                player.play();
                btnToggle.setText("❚❚");
                bigPlay.setVisibility(View.GONE);
                showControls();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Clamps to the source bounds: at 5,000 ms a 10 s rewind gives -5,000, clamped to 0; at
     * 1,795,000 of 1,800,000 ms a fast-forward gives 1,805,000, clamped to 1,800,000. Before READY
     * it only shows the controls.
     */
    private void seekBy(int offsetMs) {
        if (player == null || !prepared) { showControls(); return; }
        try {
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            long target = pos + offsetMs;
            if (target < 0) target = 0;
            if (dur > 0 && target > dur) target = dur;
            player.seekTo(target);
            updateTimeViews((int) target, (int) dur);
        } catch (Throwable ignore) {}
        showControls();
    }

    private void switchEp(int newIdx) {
        // Out-of-range indexes are ignored, so previous on the first episode and next on the last
        // do nothing. The old position is saved before epIdx changes, so it is stored under the
        // old episode.
        if (newIdx < 0 || newIdx >= episodes.size()) return;
        try {
            if (player != null && prepared) {
                saveProgress((int) player.getCurrentPosition(), (int) player.getDuration());
            }
        } catch (Throwable ignore) {}
        EpisodeInfo ep = episodes.get(newIdx);
        epIdx = newIdx;
        epName = ep.name;
        playUrl = ep.url;
        effectiveUrl = UrlUtils.toHttps(playUrl);

        titleBar.setText((TextUtils.isEmpty(vodName) ? "" : vodName)
            + (TextUtils.isEmpty(epName) ? "" : "  -  " + epName));
        btnPrevEp.setEnabled(epIdx > 0);
        btnNextEp.setEnabled(epIdx < episodes.size() - 1);

        PlayHistory.Entry saved = PlayHistory.get().find(vodId);
        // Resets resumeSec to 0 when the saved entry is for another episode, so seconds from a
        // different episode never carry over.
        if (saved != null && saved.epIdx == epIdx && saved.shouldResume()) {
            resumeSec = saved.currentTime;
        } else {
            resumeSec = 0;
        }

        progress.setProgress(0);
        progress.setSecondaryProgress(0);
        // The flags are reset before startPlay, so the new source gets its own resume seek and its
        // own retry.
        prepared = false;
        sourceRetryCount = 0;
        resumedSeeked = false;
        centerLoading.setVisibility(View.VISIBLE);
        bigPlay.setVisibility(View.GONE);
        startPlay(effectiveUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // While the controls are hidden, the first press only reveals them; the next press
                // toggles playback.
                if (!controlsVisible) { showControls(); return true; }
                togglePlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-SEEK_STEP_MS);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(SEEK_STEP_MS);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seekBy(-SEEK_STEP_MS);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekBy(SEEK_STEP_MS);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showControls();
                // Passed to super after showing the controls, so the key still gets its default
                // handling.
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                switchEp(epIdx + 1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                switchEp(epIdx - 1);
                return true;
            case KeyEvent.KEYCODE_MENU:
                showControls();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // The first BACK hides visible controls; BACK with the controls hidden falls
                // through to the default handling.
                if (controlsVisible) { hideControls(); return true; }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Saves before pausing, while the position still reflects playback.
            if (player != null && prepared) {
                saveProgress((int) player.getCurrentPosition(), (int) player.getDuration());
            }
        } catch (Throwable ignore) {}
        try { if (player != null) player.pause(); } catch (Throwable ignore) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Restarts playback only when the source had reached READY.
            if (player != null && prepared) {
                player.play();
            }
        } catch (Throwable ignore) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (player != null && prepared) {
                saveProgress((int) player.getCurrentPosition(), (int) player.getDuration());
            }
        } catch (Throwable ignore) {}
        // Removes the pending runnables before release so none touches a released player, and a
        // pending retry creates no new one.
        if (progressUpdate != null) mHandler.removeCallbacks(progressUpdate);
        if (controlsHide != null) mHandler.removeCallbacks(controlsHide);
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (player != null) {
                // The surface is detached before release, and player is set to null below so every
                // later check sees no player.
                player.setVideoSurfaceView(null);
                player.release();
            }
        } catch (Throwable ignore) {}
        player = null;
    }
}
