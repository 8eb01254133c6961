/*
 * Runs a small HTTP server that lets a phone on the same network drive this app like a TV remote.
 * startIfNeeded starts one daemon thread running serveLoop, which binds the listening socket and
 * passes each accepted connection to a cached thread pool. On a pool thread, handle parses one
 * request with HttpRequest, routes it by method and path, and always closes the socket after a
 * single response. Key requests go through extractKeyName and KEY_MAP, then injectKey runs on the
 * UI thread of the top Activity while the worker waits on a latch for its diagnostic string. The
 * embedded INDEX_HTML page posts form bodies such as key=up to /key.
 */
package cn.wg.app.tv.util;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.wg.app.tv.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机遥控器 HTTP 服务, 监听 52720 端口。
 *
 *   GET  /            → 内嵌的虚拟遥控器 H5 页面(方向键/OK/返回/菜单)
 *   POST /key         → 向当前 Activity 注入按键事件
 *                       body: key=up|down|left|right|ok|back|menu 或 JSON
 *   GET  /ping        → 连通性探测
 */
public final class RemoteServer {

    /**
     * buildUrl puts this port in the page address, and serveLoop binds it on every interface.
     */
    public static final int PORT = 52720;

    /**
     * Set once by startIfNeeded and never cleared, so at most one listener thread exists per
     * process; volatile lets the unlocked fast-path check see the write.
     */
    private static volatile boolean sStarted = false;
    /**
     * Replaced each time serveLoop rebinds after a SocketException; only that loop reads or writes
     * it.
     */
    private static ServerSocket sServerSocket;
    /**
     * Unbounded pool: each accepted connection gets its own worker, and idle threads are reused.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    /** 虚拟遥控按键名 → Android KeyEvent keyCode */
    private static final Map<String, Integer> KEY_MAP = new HashMap<>();
    static {
        // Lookup keys are lowercase, so extractKeyName lowercases names before matching. Some
        // names share a code: ok and center both map to DPAD_CENTER, and back and return both map
        // to BACK.
        KEY_MAP.put("up", KeyEvent.KEYCODE_DPAD_UP);
        KEY_MAP.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
        KEY_MAP.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
        KEY_MAP.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
        KEY_MAP.put("ok", KeyEvent.KEYCODE_DPAD_CENTER);
        KEY_MAP.put("center", KeyEvent.KEYCODE_DPAD_CENTER);
        KEY_MAP.put("enter", KeyEvent.KEYCODE_ENTER);
        KEY_MAP.put("back", KeyEvent.KEYCODE_BACK);
        KEY_MAP.put("return", KeyEvent.KEYCODE_BACK);
        KEY_MAP.put("menu", KeyEvent.KEYCODE_MENU);
        KEY_MAP.put("play_pause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        KEY_MAP.put("vol_up", KeyEvent.KEYCODE_VOLUME_UP);
        KEY_MAP.put("vol_down", KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    /**
     * Static-only holder; never instantiated.
     */
    private RemoteServer() {
    }

    /** 可重复调用: 已运行则忽略, 仅首次起监听线程(调用立即返回) */
    public static void startIfNeeded(final Context context) {
        // Double-checked start: the unlocked read skips the lock after the first call, and the
        // second check inside the lock stops two racing callers from each starting a thread. The
        // context argument is not used.
        if (sStarted) return;
        synchronized (RemoteServer.class) {
            if (sStarted) return;
            // The flag is set before the thread runs, so a failed bind never lets a later call
            // start a second loop; serveLoop keeps retrying on its own.
            sStarted = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serveLoop();
                }
            }, "RemoteHttpServer");
            // Daemon, so the listener never keeps the process's JVM from exiting.
            t.setDaemon(true);
            t.start();
        }
    }

    /** 当前设备 IP + 端口拼出的遥控页 URL */
    public static String buildUrl(Context context) {
        // The host comes from CastServer.getDeviceIp; the trailing slash makes the URL hit the
        // page route in handle.
        return "http://" + CastServer.getDeviceIp(context) + ":" + PORT + "/";
    }

    /**
     * Never returns. The outer loop binds and the inner loop accepts. A failed bind waits 30
     * seconds and retries. A SocketException from accept closes the socket and drops back to the
     * outer loop to bind afresh; any other accept error just retries accept on the same socket.
     */
    private static void serveLoop() {
        while (true) {
            try {
                sServerSocket = new ServerSocket(PORT, 64, InetAddress.getByName("0.0.0.0"));
            } catch (Throwable t) {
                SystemClock.sleep(30_000);
                continue;
            }
            while (true) {
                final Socket s;
                try {
                    s = sServerSocket.accept();
                } catch (Throwable t) {
                    if (t instanceof SocketException) {
                        // 监听 socket 失效: 关闭后重新进入监听流程
                        try {
                            sServerSocket.close();
                        } catch (Throwable ignore) {
                        }
                        break;
                    }
                    continue;
                }
                // Serving off the accept thread means a slow client cannot hold up new
                // connections; s is final so the anonymous Runnable can capture it.
                POOL.execute(new Runnable() {
                    @Override
                    public void run() {
                        handle(s);
                    }
                });
            }
        }
    }

    /**
     * Serves exactly one request per connection and closes it in finally, which matches the
     * Connection: close header that respond sends. The 8-second read timeout limits how long a
     * worker waits on a stalled client; the resulting exception is swallowed like any other.
     */
    private static void handle(Socket socket) {
        try {
            socket.setSoTimeout(8000);
            socket.setTcpNoDelay(true);
            HttpRequest req = HttpRequest.parse(socket.getInputStream());
            // A null request means an empty or malformed request line: nothing is written back and
            // the socket is only closed.
            if (req == null) return;
            // A fixed locale keeps routing independent of the device language, so /KEY and /Key
            // both match; the query string was already cut off by HttpRequest.parse.
            String path = req.path.toLowerCase(Locale.US);
            // Only POST is recognised as a method, so any other method is routed like GET; for
            // example, PUT / serves the page.
            if (req.isPost && (path.equals("/key") || path.equals("/key/"))) {
                handleKey(socket, req);
            } else if (!req.isPost && (path.equals("/") || path.equals("/index.html"))) {
                respond(socket, 200, "text/html; charset=utf-8", INDEX_HTML);
            } else if (!req.isPost && path.equals("/ping")) {
                respond(socket, 200, "application/json",
                        "{\"code\":0,\"msg\":\"wg-tv remote ok\"}");
            } else {
                // Everything else gets 404, including GET /key and POST /.
                respond(socket, 404, "application/json", "{\"code\":1,\"msg\":\"not found\"}");
            }
        } catch (Throwable ignore) {
        } finally {
            closeQuietly(socket);
        }
    }

    /**
     * Replies 400 when no known key name is found, 503 when no live Activity can receive the key,
     * and otherwise 200 with the injectKey diagnostic in dbg.
     */
    private static void handleKey(Socket socket, HttpRequest req) throws IOException {
        String keyName = extractKeyName(req.body);
        Integer keyCode = (keyName == null) ? null : KEY_MAP.get(keyName);
        if (keyCode == null) {
            respond(socket, 400, "application/json", "{\"code\":1,\"msg\":\"unknown key\"}");
            return;
        }
        // The target comes from App.topActivity; a finishing Activity is rejected because its
        // window is going away.
        final Activity activity = App.topActivity();
        if (activity == null || activity.isFinishing()) {
            respond(socket, 503, "application/json", "{\"code\":1,\"msg\":\"tv busy\"}");
            return;
        }
        // 在主线程注入按键, 最多等待 1 秒, 并把诊断结果回传给手机
        final String[] out = {""};
        // The one-element array lets the UI Runnable hand its string back to this worker.
        // countDown and await also make the write to out[0] visible here, and its starting value
        // of empty is what a timeout reports.
        final CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    out[0] = injectKey(activity, keyCode);
                } catch (Throwable t) {
                    out[0] = "err:" + t.getClass().getSimpleName();
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            // Waits at most one second. On timeout or interrupt the reply is still sent, with an
            // empty dbg if injectKey has not finished, and the key may still be injected
            // afterwards.
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
        respond(socket, 200, "application/json",
                "{\"code\":0,\"dbg\":\"" + jsonEscape(out[0]) + "\"}");
    }

    /**
     * Escapes only backslash, quote and newline, and drops carriage returns, which covers the
     * short diagnostic strings injectKey builds; null becomes empty. Backslashes are replaced
     * first, because doing quotes first would double the backslash each quote just gained.
     */
    private static String jsonEscape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "");
    }

    /**
     * 在主线程向 Activity 注入一次按下/抬起事件。
     *
     * 事件未被消费时:
     * - 方向键: 手动移动焦点;
     * - OK/确认: 点击当前焦点控件;
     * - 返回: 调用 onBackPressed。
     *
     * 返回诊断信息字符串。
     */
    private static String injectKey(Activity activity, int code) {
        // Runs on the UI thread, which handleKey ensures through runOnUiThread, and catches
        // everything so the caller always gets a string.
        try {
            long now = SystemClock.uptimeMillis();
            // The up event comes 60 ms after the down, so the pair looks like a short press. Both
            // use the virtual keyboard device id, FLAG_FROM_SYSTEM, the keyboard source, and zero
            // repeat and meta state.
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code,
                    0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD);
            KeyEvent up = new KeyEvent(now + 60, now + 60, KeyEvent.ACTION_UP, code,
                    0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD);
            // Only the down event's result decides whether the Activity consumed the key. The up
            // is dispatched anyway so that views tracking press state see a complete press.
            boolean hostHandled = activity.dispatchKeyEvent(down);
            activity.dispatchKeyEvent(up);
            if (hostHandled) {
                return "disp:true,act:" + activity.getClass().getSimpleName();
            }
            View decor = activity.getWindow().getDecorView();
            View focused = decor.findFocus();
            // toFocusDir returns 0 for keys that are not directions; 0 matches none of the four
            // FOCUS constants, so those keys take the branch below.
            int direction = toFocusDir(code);
            if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN
                    && direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
                // ok, center and enter all click the focused view; with nothing focused the reply
                // is no-focus.
                if (code == KeyEvent.KEYCODE_DPAD_CENTER
                        || code == KeyEvent.KEYCODE_ENTER) {
                    if (focused != null) {
                        focused.performClick();
                        return "click:" + viewId(focused);
                    }
                    return "no-focus";
                }
                // Unconsumed back and return call onBackPressed directly. menu and the media and
                // volume keys end up as unhandled with their numeric code.
                if (code == KeyEvent.KEYCODE_BACK) {
                    activity.onBackPressed();
                    return "back:" + activity.getClass().getSimpleName();
                }
                return "unhandled:" + code;
            }
            // 焦点在 ViewGroup 上时, 先尝试把焦点交给其按方向的子控件
            View target = focused;
            // The focused ViewGroup is set to let descendants take focus after itself, cleared,
            // then asked to refocus in the key's direction, so focus can step into a child. If
            // focus lands on a different view, that counts as the move and the reply is
            // enter:<id>.
            if (target instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) target;
                viewGroup.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                viewGroup.clearFocus();
                viewGroup.requestFocus(direction);
                View refocused = decor.findFocus();
                if (refocused != null && refocused != target) {
                    return "enter:" + viewId(refocused);
                }
                // If nothing is focused after the clear, target falls back to the original group
                // so that focusSearch still starts from it.
                target = refocused != null ? refocused : target;
            }
            // With no focus anywhere, the decor view is asked to place initial focus in the key's
            // direction, and the reply names where it landed, or none.
            if (target == null) {
                decor.requestFocus(direction);
                View rf = decor.findFocus();
                return "init:" + (rf != null ? viewId(rf) : "none");
            }
            // No result, or the same view back, means focus is already at an edge in that
            // direction, reported as nomove.
            View nextView = target.focusSearch(direction);
            if (nextView == null || nextView == target) {
                return "nomove,from:" + viewId(target);
            }
            // Includes requestFocus's boolean because the found view may still refuse focus,
            // giving for example moved:false,to:<id>.
            return "moved:" + nextView.requestFocus(direction) + ",to:" + viewId(nextView);
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Prefers the resource entry name of the view's id. A view with no id, or one whose id lookup
     * throws, falls back to its class name plus its hash code in hex.
     */
    private static String viewId(View v) {
        try {
            int id = v.getId();
            if (id != View.NO_ID) {
                String name = v.getResources().getResourceEntryName(id);
                if (name != null) return name;
            }
        } catch (Throwable ignore) {
        }
        return v.getClass().getSimpleName() + "@" + Integer.toHexString(v.hashCode());
    }

    /** 按键转焦点移动方向 */
    private static int toFocusDir(int code) {
        if (code == KeyEvent.KEYCODE_DPAD_UP) return View.FOCUS_UP;
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) return View.FOCUS_DOWN;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) return View.FOCUS_LEFT;
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) return View.FOCUS_RIGHT;
        return 0;
    }

    /** 从 JSON 或表单 body 提取 key 名 */
    private static String extractKeyName(String body) {
        // Tries three body shapes in turn: JSON with "key":"name" (letters and underscores only),
        // a form field key=name, or a bare name. The JSON match is returned lowercased without a
        // KEY_MAP check, and handleKey's lookup then rejects unknown names. The other shapes must
        // match a KEY_MAP name.
        if (body == null) return null;
        String b = body.trim();
        if (b.isEmpty()) return null;
        // For example, {"key":"Vol_Up"} yields vol_up.
        Matcher m = Pattern.compile("\"key\"\\s*:\\s*\"([a-zA-Z_]+)\"").matcher(b);
        if (m.find()) return m.group(1).toLowerCase(Locale.US);
        // Only the first '=' splits the body: key=up gives up, while foo=up stays whole and then
        // fails the KEY_MAP check.
        int eq = b.indexOf('=');
        if (eq >= 0 && "key".equalsIgnoreCase(b.substring(0, eq).trim())) {
            b = b.substring(eq + 1).trim();
        }
        // Quotes and braces are stripped, so a body of "up" in quotes or {up} reduces to up and is
        // accepted.
        b = b.replace("\"", "").replace("{", "").replace("}", "").trim();
        if (KEY_MAP.containsKey(b.toLowerCase(Locale.US))) return b.toLowerCase(Locale.US);
        return null;
    }

    /**
     * Writes the whole response at once: status line, Content-Type, Content-Length, no-store so
     * the phone browser never caches key replies, and Connection: close because handle closes the
     * socket right after.
     */
    private static void respond(Socket socket, int code, String contentType,
                                String body) throws IOException {
        // Content-Length counts encoded UTF-8 bytes, not characters, so the Chinese text in
        // INDEX_HTML counts for three bytes per character.
        byte[] b = body.getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        String head = "HTTP/1.1 " + code + " OK\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + b.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        out.write(b);
        out.flush();
    }

    /**
     * Close errors are ignored because by now the response has either been written or abandoned.
     */
    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Keeps only the method, path and body; every header except Content-Length is read and
     * discarded.
     */
    private static class HttpRequest {
        String path;
        boolean isPost;
        String body;

        /**
         * Reads the request line, then header lines up to the blank line, then exactly
         * Content-Length body bytes. Returns null for an empty first line or one with no target,
         * such as a lone GET.
         */
        static HttpRequest parse(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) return null;
            HttpRequest r = new HttpRequest();
            String[] parts = line.split(" ");
            if (parts.length < 2) return null;
            r.isPost = parts[0].equalsIgnoreCase("POST");
            int q = parts[1].indexOf('?');
            // Example: /ping?t=1 becomes /ping.
            r.path = (q >= 0) ? parts[1].substring(0, q) : parts[1];
            int contentLength = 0;
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                int colon = h.indexOf(':');
                if (colon <= 0) continue;
                String name = h.substring(0, colon).trim();
                // Header names match case-insensitively; a value that cannot be parsed leaves the
                // length at 0, so no body is read.
                if ("content-length".equalsIgnoreCase(name)) {
                    try {
                        contentLength = Integer.parseInt(h.substring(colon + 1).trim());
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
            // A length of zero or less, or of 65536 and above, skips the body and leaves it null,
            // which extractKeyName treats as no key.
            if (contentLength > 0 && contentLength < 65536) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int read = 0;
                int n;
                // Reads chunks of at most 2048 bytes and never past contentLength; if the stream
                // ends early, it keeps whatever arrived.
                while (read < contentLength
                        && (n = in.read(buf, 0, Math.min(buf.length, contentLength - read))) >= 0) {
                    bo.write(buf, 0, n);
                    read += n;
                }
                r.body = new String(bo.toByteArray(), "UTF-8");
            }
            return r;
        }

        /**
         * Reads byte by byte up to LF, dropping every CR, and turns each byte into one char, as in
         * Latin-1. Returns null only when the stream ended before any byte; an unterminated last
         * line is returned as it is.
         */
        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder(64);
            int b;
            while ((b = in.read()) >= 0) {
                if (b == '\n') break;
                if (b != '\r') sb.append((char) b);
            }
            return (b < 0 && sb.length() == 0) ? null : sb.toString();
        }
    }

    // ========== 手机端虚拟遥控器 H5 ==========
    private static final String INDEX_HTML =
            "<html><head><meta charset='utf-8'>"
                    + "<meta name='viewport' content='width=device-width,initial-scale=1,"
                    + "maximum-scale=1,user-scalable=no'>"
                    + "<title>微光TV 遥控</title>"
                    + "<style>"
                    + "html,body{margin:0;padding:0;background:#10131a;color:#fff;"
                    + "  font-family:sans-serif;-webkit-tap-highlight-color:transparent;"
                    + "user-select:none;-webkit-user-select:none}"
                    + ".wrap{max-width:420px;margin:0 auto;padding:18px 14px 30px}"
                    + "h1{font-size:18px;text-align:center;margin:6px 0 18px;"
                    + "font-weight:normal;color:#8ab4ff}"
                    + ".grid{display:grid;grid-template-columns:repeat(3,1fr);gap:12px;"
                    + "  grid-template-areas:'. up .' 'left ok right' '. down .' 'menu bp bp'}"
                    + "button{border:0;border-radius:14px;background:#252b38;color:#fff;"
                    + "font-size:20px;  height:64px;width:100%;touch-action:manipulation;"
                    + "outline:none}"
                    + "button:active{background:#3a77ff}"
                    + "#up{grid-area:up}#down{grid-area:down}#left{grid-area:left}"
                    + "#right{grid-area:right}#ok{grid-area:ok;background:#2e68e0;"
                    + "font-size:18px}"
                    + "#back{grid-area:bp;background:#3a2f3f;font-size:17px}"
                    + "#menu{grid-area:menu;background:#2a3340;font-size:15px}"
                    + ".tip{font-size:12px;color:#66708a;text-align:center;margin-top:16px;"
                    + "line-height:1.6}"
                    + "</style></head><body><div class='wrap'>"
                    + "<h1>微光TV 遥控器</h1>"
                    + "<div class='grid'>"
                    + "<button id='up'>&#9650;</button>"
                    + "<button id='left'>&#9664;</button>"
                    + "<button id='ok'>OK</button>"
                    + "<button id='right'>&#9654;</button>"
                    + "<button id='down'>&#9660;</button>"
                    + "<button id='menu'>&#9776; 菜单</button>"
                    + "<button id='back'>&#8630; 返回</button>"
                    + "</div>"
                    + "<div class='tip' id='tip'>方向键支持长按连发<br>手机与电视需处于同一 Wi-Fi</div>"
                    + "<script>"
                    + "function send(k){"
                    + "var x=new XMLHttpRequest();x.open('POST','/key',true);"
                    + "  x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                    + "  x.onreadystatechange=function(){"
                    + "if(x.readyState==4&&x.responseText){"
                    + "    document.getElementById('tip').textContent=x.responseText;}};"
                    + "  x.send('key='+k);}"
                    + "(function(){"
                    + "var hold=['up','down','left','right'];"
                    + "var timer=null,delay=null;"
                    + "for(var i=0;i<hold.length;i++){(function(id){"
                    + "  var el=document.getElementById(id);"
                    + "  var start=function(e){e.preventDefault();send(id);"
                    + "    delay=setTimeout(function(){"
                    + "timer=setInterval(function(){send(id);},200);},400);};"
                    + "  var stop=function(){clearTimeout(delay);clearInterval(timer);timer=delay=null;};"
                    + "  el.addEventListener('touchstart',start,{passive:false});"
                    + "  el.addEventListener('touchend',stop);"
                    + "el.addEventListener('touchcancel',stop);"
                    + "  el.addEventListener('mousedown',start);"
                    + "el.addEventListener('mouseup',stop);"
                    + "  el.addEventListener('mouseleave',stop);})(hold[i]);}"
                    + "var tap=['ok','back','menu'];"
                    + "for(var j=0;j<tap.length;j++){(function(id){"
                    + "  document.getElementById(id).addEventListener('click',function(){"
                    + "send(id);});})(tap[j]);}"
                    + "})();"
                    + "</script></div></body></html>";
}
