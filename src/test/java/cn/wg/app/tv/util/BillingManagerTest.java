/*
 * Tests BillingManager's paid time against Robolectric's fake clock: locally granted hours, the
 * paywall that opens when they run out, the freeze while a cloud ban holds, and the remaining-time
 * text. Time moves in two ways. skip only sets the clock forward. TvHost.pump also runs the main
 * looper, so the app's scheduled checks fire.
 */
package cn.wg.app.tv.util;

import android.app.Activity;

import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.ui.PayActivity;
import cn.wg.app.tv.ui.SearchActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static cn.wg.app.tv.util.BillingManager.*;
import static org.junit.Assert.*;

/** App code of util runs on Robolectric's clock here, so the tests can move time on. */
@Config(instrumentedPackages = "cn.wg.app.tv.util")
public class BillingManagerTest extends TvTestBase {

    /**
     * Moves the fake clock on by sec seconds without pumping the looper.
     */
    private static void skip(long sec) { ShadowSystemClock.advanceBy(Duration.ofSeconds(sec)); }

    // Job 4: local time running out on an open screen brings up PayActivity, and only once
    @Test
    public void timeRunningOutOnOpenScreenOpensPaywall() {
        grantHours(1);
        launch(intent(SearchActivity.class));
        // 3597 s of the 3600 s grant are used, leaving 3 s. The 1 s pump leaves about 2 s, so the
        // search screen must still be in front.
        skip(3597);
        TvHost.pump(1000);
        assertTrue(TvHost.top() instanceof SearchActivity);
        waitFor("paywall", () -> TvHost.top() instanceof PayActivity);
        Activity pay = TvHost.top();
        // Three more seconds must not open a second PayActivity. A stack of one shows that
        // SearchActivity was finished rather than left below the paywall.
        TvHost.pump(3000);
        assertSame(pay, TvHost.top());
        assertEquals(1, TvHost.STACK.size());
    }

    // Job 4: local time does not run down while a ban holds, and does otherwise
    @Test
    public void banFreezesLocalTime() throws Exception {
        grantHours(1);
        TvHost.control("POST", "/__test/cloud?banned=1");
        waitFor("ban", BillingManager::isBanned);
        long left = localRemainingMs();
        TvHost.pump(30_000);
        // While banned, 30 s of pumping must leave the remaining time unchanged, within 2 s.
        assertEquals(left, localRemainingMs(), 2000);
        TvHost.control("POST", "/__test/cloud?banned=0");
        waitFor("unban", () -> !isBanned());
        left = localRemainingMs();
        TvHost.pump(30_000);
        // Once unbanned, the same 30 s must come off, within 1 s.
        assertEquals(left - 30_000, localRemainingMs(), 1000);
    }

    // Rules: grantHours adds from max(now, expireAt); gate passes the active and PayActivity, else opens the paywall; formatRemaining
    @Test
    public void grantGateAndFormat() {
        long now = ShadowSystem.currentTimeMillis();
        grantHours(1);
        grantHours(2);
        // Grants stack. The first runs from now, giving now+1h. The second runs from that expiry,
        // giving now+3h.
        assertEquals(now + 3 * 3600_000L, expireAt());
        Activity s = launch(intent(SearchActivity.class));
        assertFalse(gate(s));
        // Four hours on puts now one hour past expiry, so gate refuses the screen and finishes it.
        skip(4 * 3600);
        assertTrue(gate(s));
        assertTrue(s.isFinishing());
        // pump(0) launches the pending paywall and closes the finished search screen.
        TvHost.pump(0);
        Activity pay = TvHost.top();
        assertTrue(pay instanceof PayActivity);
        assertEquals(1, TvHost.STACK.size());
        assertFalse(gate(pay));
        assertFalse(pay.isFinishing());
        grantHours(1);
        // After expiry, a grant counts from now and not from the old expireAt.
        assertEquals(ShadowSystem.currentTimeMillis() + 3600_000L, expireAt());
        // 90,061,000 ms is 1 day + 1 h + 1 min + 1 s.
        assertEquals("1天 01:01:01", formatRemaining(90_061_000L));
        // 59,999 ms shows 59 s: the partial second is dropped, and there is no day part under a
        // day.
        assertEquals("00:00:59", formatRemaining(59_999L));
    }
}
