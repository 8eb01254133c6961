/*
 * Formats a playback position given in seconds for display.
 */
package cn.wg.app.tv.util;

import java.util.Locale;

public final class UiUtils {
    private UiUtils() {}

    /** 秒 → mm:ss，满一小时为 h:mm:ss。 */
    public static String fmtTime(int sec) {
        // Example: 3725 gives h=1, m=2, s=5, so 1:02:05; 65 gives 01:05.
        int h = sec / 3600, m = sec % 3600 / 60, s = sec % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
