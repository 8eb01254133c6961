/*
 * Supplies one lazily built OkHttp client for playback whose interceptor does its own redirect
 * following and HTTPS-to-HTTP fallback. A process-wide set of host:port keys records hosts that
 * need plain HTTP; it grows when an HTTPS request throws an IOException or when markHttpOnly is
 * called, and later requests and redirect targets on those hosts are rewritten to http before
 * sending. Redirects are followed up to five hops inside the interceptor, closing each redirect
 * body first, and each hop is sent again as a GET with the original headers minus the
 * connection-specific ones.
 */
package cn.wg.app.tv.util;

import cn.wg.app.tv.App;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Playback-only OkHttp client: disk cache disabled, redirects followed manually
 * (draining redirect bodies), and HTTPS hosts that fail are downgraded to HTTP.
 */
public final class PlaybackHttp {
    /**
     * volatile so the double-checked initialisation in client() publishes a fully built client.
     */
    private static volatile OkHttpClient sClient;
    /**
     * Synchronized because the interceptor runs on several OkHttp threads at once; the shown code
     * only ever adds keys.
     */
    private static final Set<String> sHttpHosts = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Stored in lowercase and matched after lowercasing in buildGet; dropping host lets the
     * rebuilt request take its host from the new URL.
     */
    private static final Set<String> HOP_HEADERS = new HashSet<String>();
    static {
        HOP_HEADERS.add("connection");
        HOP_HEADERS.add("host");
        HOP_HEADERS.add("content-length");
        HOP_HEADERS.add("transfer-encoding");
    }

    private PlaybackHttp() {}

    public static OkHttpClient client() {
        OkHttpClient c = sClient;
        if (c != null) return c;
        synchronized (PlaybackHttp.class) {
            c = sClient;
            if (c != null) return c;
            // Built from App.http() so shared settings carry over; OkHttp's own redirect handling
            // is switched off because the interceptor does it.
            c = App.http().newBuilder()
                    .cache(null)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .addInterceptor(new DowngradeInterceptor())
                    .build();
            sClient = c;
            return c;
        }
    }

    private static String hostKey(HttpUrl url) {
        // The port is part of the key, so host:443 and host:8443 are tracked separately.
        return url.host() + ":" + url.port();
    }

    private static HttpUrl toHttp(HttpUrl url) {
        if (url == null || !"https".equals(url.scheme())) return url;
        HttpUrl.Builder b = url.newBuilder().scheme("http");
        // Only the default port 443 is mapped to 80; an explicit port such as 8443 is kept with
        // the http scheme.
        if (url.port() == HttpUrl.defaultPort("https")) {
            b.port(80);
        }
        return b.build();
    }

    private static boolean shouldForceHttp(HttpUrl url) {
        return "https".equals(url.scheme()) && sHttpHosts.contains(hostKey(url));
    }

    /** Marks the URL's host:port so that later requests to it use plain HTTP. */
    public static void markHttpOnly(String url) {
        try {
            HttpUrl u = HttpUrl.parse(url);
            // URLs that cannot be parsed are ignored without error.
            if (u != null) sHttpHosts.add(hostKey(u));
        } catch (Throwable ignored) {}
    }

    static final class DowngradeInterceptor implements Interceptor {
        private static final int MAX_REDIRECTS = 5;

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            HttpUrl url = original.url();
            // Hosts already marked skip the HTTPS attempt entirely.
            if (shouldForceHttp(url)) {
                url = toHttp(url);
            }
            // Allows at most one fallback per URL in the chain; it is reset on each redirect.
            boolean downgraded = false;
            int hops = 0;
            while (true) {
                Request req = buildGet(original, url);
                Response resp;
                try {
                    resp = chain.proceed(req);
                } catch (IOException e) {
                    // Example: an HTTPS request to host h on port 443 throws, h:443 is recorded,
                    // and the loop sends the same request once over http on port 80; a second
                    // failure is rethrown.
                    if (!downgraded && "https".equals(url.scheme())) {
                        sHttpHosts.add(hostKey(url));
                        url = toHttp(url);
                        downgraded = true;
                        continue;
                    }
                    throw e;
                }
                int code = resp.code();
                // After five followed redirects the next response is returned as it is, redirect
                // or not.
                if (hops >= MAX_REDIRECTS
                        || (code != 301 && code != 302 && code != 303 && code != 307 && code != 308)) {
                    return resp;
                }
                String loc = resp.header("Location");
                ResponseBody eb = resp.body();
                // The redirect body is closed before moving on so its connection is released.
                if (eb != null) {
                    try { eb.close(); } catch (Throwable ignored) {}
                }
                if (loc == null) return resp;
                // Relative Location values resolve against the current URL; a value that cannot be
                // resolved stops the following.
                HttpUrl next = url.resolve(loc);
                if (next == null) return resp;
                url = next;
                if (shouldForceHttp(url)) {
                    url = toHttp(url);
                }
                // If the target host is already marked, no further fallback is tried for it.
                downgraded = sHttpHosts.contains(hostKey(url));
                hops++;
            }
        }

        /**
         * Every hop is rebuilt as a GET, so the method and any body of the original request are
         * not carried over.
         */
        private static Request buildGet(Request original, HttpUrl url) {
            Request.Builder b = new Request.Builder().url(url).get();
            int n = original.headers().size();
            for (int i = 0; i < n; i++) {
                String name = original.headers().name(i);
                // Header names are compared case-insensitively against HOP_HEADERS.
                if (HOP_HEADERS.contains(name.toLowerCase(Locale.US))) continue;
                b.header(name, original.headers().value(i));
            }
            return b.build();
        }
    }
}
