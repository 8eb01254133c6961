/*
 * Receives playback requests from other devices on the local network. startIfNeeded builds a
 * single instance, and start launches two daemon threads plus an NSD registration of the command
 * port. The UDP thread answers discovery probes with the device model and the TCP port. The TCP
 * thread accepts connections and hands each one to its own thread. handleClient reads one JSON
 * line, checks it as a CastPayload, replies OK or ERR, and posts launchPlayback to the main
 * thread, which turns the payload into PlayActivity extras. getDeviceIp is a separate static
 * helper that finds this device's IPv4 address.
 */
package cn.wg.app.tv.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.wg.app.tv.model.EpisodeInfo;
import cn.wg.app.tv.ui.PlayActivity;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 投屏接收端服务 (Receiver)。
 *
 * <p>协议 (局域网裸 TCP / 行 JSON)：
 * <ol>
 *   <li><b>UDP 发现</b>：发送端往 {@link #UDP_DISCOVERY_PORT} 发 {@code "WG_CAST_DISCOVER"}；
 *       接收端每收到一次即回应 {@code "WG_CAST_REPLY|<name>|<tvPort>"}。</li>
 *   <li><b>TCP 单行 JSON 投递</b>：发送端连 {@code <ip>:{@link #TCP_CMD_PORT}}，写一行 JSON 后等一行
 *       "OK\n" / "ERR ...\n" 即关闭。JSON 需含 type="cast"、playUrl 和非空 episodes。</li>
 * </ol>
 *
 * <p>接收端拿到消息后立刻构造 Intent 启动 PlayActivity。
 */
public class CastServer {

    /** 投屏发现广播端口 (UDP)。 */
    public static final int UDP_DISCOVERY_PORT = 52718;
    /** 投屏命令接收端口 (TCP)。 */
    public static final int TCP_CMD_PORT = 52719;
    /**
     * The probe is matched after trimming whitespace; the reply is the MAGIC_REPLY text, the model
     * plus " (TV)", and the TCP port, separated by "|".
     */
    private static final String MAGIC_DISCOVER = "WG_CAST_DISCOVER";
    private static final String MAGIC_REPLY    = "WG_CAST_REPLY";

    private static CastServer sInstance;
    /**
     * The atomic flag plus synchronized means only the first call constructs and starts a server;
     * nothing in this class resets the flag.
     */
    private static final AtomicBoolean sStarted = new AtomicBoolean(false);

    private final Application app;
    /**
     * Bound to the main looper, so launchPlayback runs on the UI thread whichever client thread
     * posted it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    /**
     * These are assigned inside the worker threads once binding succeeds; they stay null if
     * binding throws.
     */
    private volatile DatagramSocket udpSock;
    private volatile ServerSocket   tcpSock;
    private Thread udpThread;
    private Thread tcpThread;
    private NsdManager nsdManager;
    private NsdManager.RegistrationListener nsdReg;

    private CastServer(Application app) {
        this.app = app;
    }

    /** 启动投屏接收服务 (幂等)。 */
    public static synchronized void startIfNeeded(Application app) {
        if (sStarted.compareAndSet(false, true)) {
            sInstance = new CastServer(app);
            sInstance.start();
        }
    }

    private void start() {
        // Daemon threads do not keep the process's JVM alive on their own.
        udpThread = new Thread("wg-cast-udp") { public void run() { runUdpLoop(); } };
        udpThread.setDaemon(true);
        udpThread.start();

        tcpThread = new Thread("wg-cast-tcp") { public void run() { runTcpLoop(); } };
        tcpThread.setDaemon(true);
        tcpThread.start();

        // NSD is used only on API 16+, and any failure is swallowed, so the UDP and TCP paths work
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                nsdManager = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
                if (nsdManager != null) {
                    NsdServiceInfo info = new NsdServiceInfo();
                    // Spaces in the model name become underscores in the advertised service name.
                    info.setServiceName("WGTV-" + Build.MODEL.replace(' ', '_'));
                    info.setServiceType("_wgtvcast._tcp.");
                    // The advertised port is the TCP command port, not the UDP discovery port.
                    info.setPort(TCP_CMD_PORT);
                    nsdReg = new NsdManager.RegistrationListener() {
                        public void onServiceRegistered(NsdServiceInfo i) {}
                        public void onRegistrationFailed(NsdServiceInfo i, int c) {}
                        public void onServiceUnregistered(NsdServiceInfo i) {}
                        public void onUnregistrationFailed(NsdServiceInfo i, int c) {}
                    };
                    nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdReg);
                }
            } catch (Throwable ignored) { }
        }
    }

    // ───── UDP 发现 ─────
    private void runUdpLoop() {
        try {
            // If binding fails, the outer catch ends the thread and discovery is off for the rest
            // of the process.
            udpSock = new DatagramSocket(UDP_DISCOVERY_PORT);
            udpSock.setBroadcast(true);
            // The 1024-byte buffer is reused for every packet; longer datagrams are truncated and
            // then cannot equal the probe text.
            byte[] rx = new byte[1024];
            String name = Build.MODEL + " (TV)";
            String reply = MAGIC_REPLY + "|" + name + "|" + TCP_CMD_PORT;
            // Built once, because the reply is the same for every probe.
            byte[] replyBytes = reply.getBytes("UTF-8");
            while (!Thread.interrupted()) {
                try {
                    DatagramPacket p = new DatagramPacket(rx, rx.length);
                    udpSock.receive(p);
                    // Only p.getLength() bytes are decoded, so leftover bytes from an earlier,
                    // larger packet in the shared buffer are ignored.
                    String msg = new String(p.getData(), 0, p.getLength(), "UTF-8").trim();
                    if (MAGIC_DISCOVER.equals(msg)) {
                        DatagramPacket out = new DatagramPacket(replyBytes, replyBytes.length,
                                p.getAddress(), p.getPort());
                        try { udpSock.send(out); } catch (Throwable ignored) { }
                    }
                } catch (Throwable t) {
                    // After a receive error an interrupt ends the loop; otherwise it waits 100 ms
                    // and retries. If that sleep is interrupted, the exception exits through the
                    // outer catch.
                    if (Thread.interrupted()) break;
                    // 短暂睡眠，避免 busy-loop
                    Thread.sleep(100L);
                }
            }
        } catch (Throwable ignored) { }
        closeQuiet(udpSock);
    }

    // ───── TCP 命令 ─────
    private void runTcpLoop() {
        try {
            tcpSock = new ServerSocket(TCP_CMD_PORT);
            tcpSock.setReuseAddress(true);
            while (!Thread.interrupted()) {
                Socket s = null;
                try {
                    // Each client gets its own thread, so a slow sender does not hold up accept
                    // for the next one.
                    s = tcpSock.accept();
                    final Socket client = s;
                    new Thread("wg-cast-client") {
                        public void run() { handleClient(client); }
                    }.start();
                } catch (Throwable t) {
                    // s is still null when accept itself failed; closeQuiet ignores null.
                    closeQuiet(s);
                    if (Thread.interrupted()) break;
                }
            }
        } catch (Throwable ignored) { }
        closeQuiet(tcpSock);
    }

    private void handleClient(Socket s) {
        BufferedReader r = null;
        OutputStream os = null;
        try {
            // The 15 s read timeout stops a client that never sends a newline from holding its
            // thread; the timeout exception reaches the outer catch and gets an ERR reply.
            s.setSoTimeout(15000);
            s.setTcpNoDelay(true);
            r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            os = s.getOutputStream();
            // Only the first line is read, and anything after it is ignored; a connection closed
            // before any data gives null, which counts as empty.
            String line = r.readLine();
            if (TextUtils.isEmpty(line)) {
                write(os, "ERR empty\n"); return;
            }
            CastPayload p;
            try { p = gson.fromJson(line, CastPayload.class); }
            catch (Throwable t) { write(os, "ERR invalid json: " + t.getMessage() + "\n"); return; }
            // type must be "cast", episodes must be non-empty with no null entries, and playUrl
            // must be non-empty. vodId and epIdx default to 0 when absent, the name fields may be
            // null, and epIdx is not range-checked.
            if (p == null || !"cast".equals(p.type) || p.episodes == null
                    || p.episodes.isEmpty() || p.episodes.contains(null) || p.playUrl == null || p.playUrl.length() == 0) {
                write(os, "ERR payload incomplete\n"); return;
            }
            final CastPayload payload = p;
            // OK is written after posting, so it means the request was queued, not that playback
            // started.
            main.post(new Runnable() { public void run() { launchPlayback(payload); } });
            write(os, "OK\n");
        } catch (Throwable t) {
            // os is null if the failure came before getOutputStream; write then does nothing.
            try { write(os, "ERR " + t.getMessage() + "\n"); } catch (Throwable ignored) { }
        } finally {
            closeQuiet(r);
            closeQuiet(os);
            closeQuiet(s);
        }
    }

    private void write(OutputStream os, String s) {
        if (os == null) return;
        try { os.write(s.getBytes("UTF-8")); os.flush(); } catch (Throwable ignored) { }
    }

    private void launchPlayback(CastPayload p) {
        Intent it = new Intent(app, PlayActivity.class);
        // NEW_TASK is required when starting from an Application context; CLEAR_TOP removes
        // activities above an existing PlayActivity in the task.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("id",      p.vodId);
        // Null text fields become "", so the receiver always gets strings.
        it.putExtra("name",    p.vodName == null ? "" : p.vodName);
        it.putExtra("pic",     p.vodPic  == null ? "" : p.vodPic);
        it.putExtra("epIdx",   p.epIdx);
        it.putExtra("epName",  p.epName  != null ? p.epName : "");
        it.putExtra("playUrl", p.playUrl);
        // Episodes are flattened into Bundles keyed "n" and "u" so the list can travel as an
        // ArrayList<Bundle> extra; name and url are passed as-is, null included.
        ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        for (EpisodeInfo e : p.episodes) {
            Bundle b = new Bundle();
            b.putString("n", e.name);
            b.putString("u", e.url);
            bundles.add(b);
        }
        it.putExtra("eps", bundles);
        it.putExtra("cast_mode", true);  // 标记为投屏启动
        // A launch failure is swallowed; the sender has already received OK.
        try { app.startActivity(it); } catch (Throwable ignored) { }
    }

    // ───── helpers ─────
    private static void closeQuiet(Closeable c) {
        if (c != null) { try { c.close(); } catch (Throwable ignored) { } }
    }

    /** 取本机在 WLAN 上的 IPv4 地址，取不到 WLAN 时遍历网卡，若都没有则返回 127.0.0.1。 */
    public static String getDeviceIp(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    // WifiInfo packs the address with the first octet in the lowest byte, so
                    // 0x0101A8C0 becomes 192.168.1.1.
                    int ip = wi.getIpAddress();
                    // 0 means no WLAN address is known, which leads to the interface scan below.
                    if (ip != 0) {
                        return String.format(Locale.US, "%d.%d.%d.%d",
                                ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
                    }
                }
            }
        } catch (Throwable ignored) { }
        // 兜底：遍历网卡
        try {
            // Returns the first non-loopback IPv4 address in enumeration order, which need not
            // belong to the WLAN interface.
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address)) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) { }
        // Returned when no interface has a non-loopback IPv4 address.
        return "127.0.0.1";
    }

    /** TCP 负载数据类。 */
    private static class CastPayload {
        /**
         * Gson fills these by field name, so JSON keys must match them exactly.
         */
        String type;
        int    vodId;
        String vodName;
        String vodPic;
        int    epIdx;
        String epName;
        String playUrl;
        List<EpisodeInfo> episodes;
    }
}
