package cn.wg.app.tv.host;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the TV around the app, not app code: the stand-in server of stubs/server in its
 * own JVM, a video decoder (the TV's hardware) registered with Robolectric's shadows, and the
 * part of Android's activity manager that launches started activities and tears down finished
 * ones. Used by the start command (AppDriver) and by the tests.
 */
public final class TvHost {
    private static Process server;
    /** Back stack, the top last. */
    public static final List<ActivityController<? extends Activity>> STACK = new ArrayList<>();

    private TvHost() {}

    /**
     * Starts the stand-in server once per JVM (hosts file and trust store come from the argLine).
     * Its test-only control (/__test/*) is on only when the tests ask for it, never for the start command.
     */
    public static synchronized void startServer(boolean testControl) throws Exception {
        if (server != null) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<>(List.of(java, "stubs/server/StandInServer.java",
                System.getProperty("standin.keystore"), "changeit"));
        if (testControl) cmd.add("--test-control");
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null && !line.contains("stand-in ready")) System.out.println(line);
        if (line == null) throw new IllegalStateException("stand-in server did not start");
        Thread drain = new Thread(() -> { try { while (r.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
    }

    /** Stops the stand-in server: the outside services become unreachable. */
    public static synchronized void stopServer() throws Exception {
        if (server == null) return;
        server.destroy();
        server.waitFor();
        server = null;
    }

    /** The TV's H.264 decoder: copies input to output, enough for ExoPlayer to decode and render. */
    public static void installDecoder() {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel[] pls = new MediaCodecInfo.CodecProfileLevel[2];
        for (int i = 0; i < pls.length; i++) {
            pls[i] = new MediaCodecInfo.CodecProfileLevel();
            pls[i].profile = i == 0 ? MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                    : MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            pls[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("tv.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(f).setProfileLevels(pls)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("tv.avc.decoder",
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    /** A call to the stand-in's test-only control API on 127.0.0.1, e.g. ("POST", "/__test/pay?out_trade_no=X"). */
    public static String control(String method, String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static Activity top() {
        return STACK.isEmpty() ? null : STACK.get(STACK.size() - 1).get();
    }

    /** Launches an activity as the launcher or another activity would. */
    public static Activity launch(Intent it) {
        // Only FLAG_ACTIVITY_CLEAR_TASK is honoured. Android would also apply other flags and the
        // manifest's launch modes; here every launch pushes a new instance.
        if ((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!STACK.isEmpty()) close(STACK.size() - 1);
        } else if (!STACK.isEmpty()) {
            // The activity below is only paused, never stopped. Android stops an activity once
            // another fully covers it.
            STACK.get(STACK.size() - 1).pause();
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        // a TV is driven by keys, never in touch mode
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, it);
        STACK.add(c);
        c.setup().windowFocusChanged(true); // the window in front takes the keys, as on the TV
        return c.get();
    }

    private static void close(int i) {
        ActivityController<? extends Activity> c = STACK.remove(i);
        if (c.get().isDestroyed()) return;
        // as Android's activity manager does when it clears a task: the activity is finishing
        if (!c.get().isFinishing()) c.get().finish();
        c.pause().stop().destroy();
    }

    /** Runs the main looper for ms of (fake) time, then starts and finishes activities as asked. */
    public static void pump(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next;
        while ((next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null) {
            // Started intents without an explicit component in this app's package are dropped.
            // Android would resolve them and start the matching activity of any app.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals("cn.wg.app.tv")) launch(next);
        }
        boolean closed = false;
        for (int i = STACK.size() - 1; i >= 0; i--) {
            if (STACK.get(i).get().isFinishing()) { close(i); closed = true; }
        }
        if (closed && !STACK.isEmpty() && !STACK.get(STACK.size() - 1).get().isFinishing()) {
            ActivityController<? extends Activity> c = STACK.get(STACK.size() - 1);
            try { c.resume().windowFocusChanged(true); } catch (RuntimeException ignored) { }
        }
    }

    /** Pumps until the condition holds, giving other threads (network, player) real time too. */
    public static boolean await(BooleanSupplier cond, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            pump(20);
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    /** Finishes every activity; between tests of one JVM. */
    public static void reset() {
        while (!STACK.isEmpty()) close(STACK.size() - 1);
    }
}
