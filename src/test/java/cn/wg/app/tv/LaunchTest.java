/*
 * Starts the app the way the launcher does, then checks that an unpaid device ends on the payment
 * screen with the Application's services running.
 */
package cn.wg.app.tv;

import android.content.Intent;

import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.ui.MainActivity;
import cn.wg.app.tv.ui.PayActivity;
import cn.wg.app.tv.util.PlayHistory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import static org.junit.Assert.*;

public class LaunchTest extends TvTestBase {

    // Job 1: the launcher intent on an unpaid device lands on PayActivity with App's services up
    @Test
    public void launcherOnUnpaidDeviceLandsOnPaywall() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The payment screen replaces MainActivity, so exactly one Activity stays on the host
        // stack. App's lifecycle tracking must point at that same Activity.
        waitFor("paywall", () -> TvHost.top() instanceof PayActivity);
        assertEquals(1, TvHost.STACK.size());
        assertSame(TvHost.top(), App.topActivity());
        assertNotNull(PlayHistory.get());
        // A reply with code 0 from the local ping endpoint shows that one of the servers started
        // in App.onCreate is listening.
        String ping = new String(new URL("http://127.0.0.1:52720/ping").openStream().readAllBytes(), "UTF-8");
        assertTrue(ping, ping.contains("\"code\":0"));
    }
}
