package cn.wg.app.tv.util;

import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import static cn.wg.app.tv.util.BillingManager.*;
import static org.junit.Assert.*;

public class CloudCtlTest extends TvTestBase {

    /**
     * Wraps the checked exception so this can run inside waitFor's lambdas.
     */
    private static JsonArray reports() {
        try { return JsonParser.parseString(TvHost.control("GET", "/__test/reports")).getAsJsonArray(); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Field k of the newest report, as a string.
     */
    private static String last(String k) {
        JsonArray r = reports();
        return r.get(r.size() - 1).getAsJsonObject().get(k).getAsString();
    }

    // Job 3: reports every 5 s; the test's ban and logout reach BillingManager
    @Test
    public void reportsAndAppliesCloudPolicy() throws Exception {
        waitFor("first report", () -> reports().size() > 0);
        JsonObject first = reports().get(0).getAsJsonObject();
        assertEquals(deviceId(), first.get("device_id").getAsString());
        assertEquals("1.0.0", first.get("ver").getAsString());
        // Before any grant, the device reports expired with nothing left.
        assertEquals("expired 0", first.get("state").getAsString() + " " + first.get("local_remain").getAsString());

        grantHours(1);
        TvHost.control("POST", "/__test/cloud?banned=1");
        waitFor("ban", BillingManager::isBanned);
        assertFalse(isActive());
        // A ban makes the device inactive but uses up none of the hour.
        assertTrue(localRemainingMs() > 3500_000L);
        assertEquals("active", last("state"));
        // local_remain is in seconds: 3500 here against 3,500,000 ms above.
        assertTrue(Long.parseLong(last("local_remain")) > 3500);
        JsonArray r = reports();
        // The at values of the two newest reports must be 4 to 6 apart: the 5 s period with one
        // unit of slack either way.
        long gap = r.get(r.size() - 1).getAsJsonObject().get("at").getAsLong() - r.get(r.size() - 2).getAsJsonObject().get("at").getAsLong();
        assertTrue("gap " + gap, gap >= 4 && gap <= 6);

        TvHost.control("POST", "/__test/cloud?banned=0&cmd=logout");
        // Logout clears expireAt to 0. The next report then shows expired and a remainder of 0.
        waitFor("logout", () -> expireAt() == 0);
        waitFor("re-report", () -> "expired".equals(last("state")));
        assertEquals("0", last("local_remain"));
        assertFalse(isActive());
        assertFalse(isBanned());
    }
}
