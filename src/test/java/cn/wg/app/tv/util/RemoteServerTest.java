/*
 * Exercises the phone-remote HTTP server on port 52720: the control page, /ping, and /key. /key
 * turns a key name, sent as a form field or as JSON, into a key press on the activity in front.
 * PayActivity's list of packs is the target, so each press shows up as focus moving between its
 * first two children.
 */
package cn.wg.app.tv.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.ui.PayActivity;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.FutureTask;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

public class RemoteServerTest extends TvTestBase {

    /**
     * The request runs on its own thread while waitFor pumps the main looper. The server's answer
     * may wait on work posted to that looper, which runs only while the test thread pumps it. The
     * result is "code body".
     */
    private static String call(String method, String path, String body) throws Exception {
        FutureTask<String> f = new FutureTask<>(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:52720" + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(UTF_8));
            }
            int code = c.getResponseCode();
            // Codes of 400 and up are read from the error stream, because HttpURLConnection's
            // getInputStream throws for them.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return code + " " + new String(in.readAllBytes(), UTF_8);
            }
        });
        new Thread(f).start();
        waitFor(path, f::isDone);
        return f.get();
    }

    private static View focus(Activity a) {
        // The focused view inside the activity's window, or null.
        return a.getWindow().getDecorView().findFocus();
    }

    // job 13: the remote page, ping, and form/JSON keys moving the focus on the screen in front
    @Test
    public void servesPageAndInjectsKeys() throws Exception {
        Activity p = launch(intent(PayActivity.class));
        ViewGroup packs = p.findViewById(R.id.pack_container);
        assertSame(packs.getChildAt(0), focus(p));
        // The page must post to '/key'. (?s) lets .* run across lines.
        assertTrue(call("GET", "/", null).matches("(?s)200 <html>.*'/key'.*"));
        assertTrue(call("GET", "/ping", null).startsWith("200 {\"code\":0"));
        // A form body with down moves focus to the second pack. A JSON body with up then moves it
        // back.
        assertTrue(call("POST", "/key", "key=down").startsWith("200 "));
        assertSame(packs.getChildAt(1), focus(p));
        assertTrue(call("POST", "/key", "{\"key\":\"up\"}").startsWith("200 "));
        assertSame(packs.getChildAt(0), focus(p));
    }

    // rule: unknown keys are 400, other paths 404
    @Test
    public void rejectsUnknownKeysAndPaths() throws Exception {
        launch(intent(PayActivity.class));
        // Unknown key names are refused in both the form and the JSON body.
        assertTrue(call("POST", "/key", "key=jump").startsWith("400 "));
        assertTrue(call("POST", "/key", "{\"key\":\"x\"}").startsWith("400 "));
        // GET on /key gets 404, not 405: only POST reaches the key handler.
        assertTrue(call("GET", "/key", null).startsWith("404 "));
        assertTrue(call("GET", "/admin", null).startsWith("404 "));
    }
}
