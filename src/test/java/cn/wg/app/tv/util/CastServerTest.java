/*
 * Drives the cast receiver from outside the app, as a phone would. A UDP discovery probe goes to
 * port 52718, then a single JSON line goes over TCP to port 52719 and its one-line answer is read
 * back. The first test checks that a full cast payload opens PlayActivity on its first episode.
 * The second checks that incomplete or malformed lines are refused with ERR.
 */
package cn.wg.app.tv.util;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.ui.PlayActivity;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

public class CastServerTest extends TvTestBase {

    /**
     * Each call opens a fresh connection, sends one newline-terminated line and reads exactly one
     * reply line. If the receiver closes without answering, readLine gives null.
     */
    private static String send(String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 52719)) {
            s.getOutputStream().write((line + "\n").getBytes(UTF_8));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
        }
    }

    // job 14: discovery reply, then a cast line answers OK and opens the player with its episodes
    @Test
    public void discoversAndCastsToThePlayer() throws Exception {
        // An hour is granted first so that the paid-time gate lets the player stay in front.
        BillingManager.grantHours(1);
        try (DatagramSocket u = new DatagramSocket()) {
            // The 5 s timeout makes receive throw rather than hang when no reply arrives.
            u.setSoTimeout(5000);
            byte[] q = "WG_CAST_DISCOVER".getBytes(UTF_8);
            u.send(new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), 52718));
            DatagramPacket r = new DatagramPacket(new byte[512], 512);
            u.receive(r);
            // The reply must be WG_CAST_REPLY, a non-empty middle field, and 52719, the TCP port
            // that cast lines go to.
            assertTrue(new String(r.getData(), 0, r.getLength(), UTF_8).matches("WG_CAST_REPLY\\|.+\\|52719"));
        }
        assertEquals("OK", send("{\"type\":\"cast\",\"playUrl\":\"https://media.example/video.mp4\",\"vodId\":9,"
                + "\"vodName\":\"投屏片\",\"epIdx\":0,\"episodes\":[{\"name\":\"第1集\",\"url\":\"https://media.example/video.mp4\"},"
                + "{\"name\":\"第2集\",\"url\":\"https://media.example/hls/index.m3u8\"}]}"));
        waitFor("player", () -> TvHost.top() instanceof PlayActivity);
        PlayActivity p = (PlayActivity) TvHost.top();
        assertEquals("投屏片", text(p, R.id.title_bar));
        // epIdx 0 of two episodes: a next episode exists, but no previous one.
        assertTrue(p.findViewById(R.id.btn_next_ep).isEnabled());
        assertFalse(p.findViewById(R.id.btn_prev_ep).isEnabled());
    }

    // rule: a line without episodes, with a null episode, of another type or not JSON answers ERR
    @Test
    public void incompletePayloadsAnswerErr() throws Exception {
        // Refused because the episodes array is missing.
        assertTrue(send("{\"type\":\"cast\",\"playUrl\":\"https://media.example/video.mp4\"}").startsWith("ERR"));
        // Refused for a type other than cast, even with episodes present.
        assertTrue(send("{\"type\":\"push\",\"playUrl\":\"u\",\"episodes\":[{\"name\":\"a\",\"url\":\"u\"}]}").startsWith("ERR"));
        assertTrue(send("not json").startsWith("ERR"));
        // An episodes array holding a null element is refused too.
        assertTrue(send("{\"type\":\"cast\",\"playUrl\":\"u\",\"episodes\":[null]}").startsWith("ERR"));
    }
}
