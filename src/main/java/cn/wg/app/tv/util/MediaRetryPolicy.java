/*
 * Narrows ExoPlayer's default load error handling with two overrides.
 */
package cn.wg.app.tv.util;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * 播放器加载重试策略。
 *
 * PlayActivity（https→http 降级后重试一次）与 LiveActivity（退避重连 6 次）自己负责换源/重连，
 * 所以这里要尽快把错误交给它们：HTTP 状态码错误（404 等）不重试，其它网络错误最多重试 1 次
 * （延时沿用默认的 0s/1s…）后即上报。
 */
public class MediaRetryPolicy extends DefaultLoadErrorHandlingPolicy {

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo info) {
        // C.TIME_UNSET means no retry, so an HTTP status error reaches the player's error listener
        // on the first failure.
        if (info.exception instanceof HttpDataSource.InvalidResponseCodeException) return C.TIME_UNSET;
        return super.getRetryDelayMsFor(info);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // The same count applies to every data type.
        return 1;
    }
}
