/*
 * Swaps the scheme prefix of an address between http and https and leaves the rest unchanged.
 */
package cn.wg.app.tv.util;

/**
 * http / https 协议互换；非 http(s) 地址原样返回，null 返回 null。
 */
public final class UrlUtils {
    private UrlUtils() {}

    public static String toHttp(String url) {
        if (url != null && url.startsWith("https://")) return "http://" + url.substring(8);
        return url;
    }

    public static String toHttps(String url) {
        if (url != null && url.startsWith("http://")) return "https://" + url.substring(7);
        return url;
    }
}
