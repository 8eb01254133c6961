/*
 * Robolectric tests drive HistoryActivity and the PlayHistory singleton together. Entries are
 * upserted straight into PlayHistory before launch, and the activity then shows them as cards in
 * its grid, which the tests read back from the RecyclerView children. Deletions are confirmed
 * through the latest AlertDialog. TvHost.pump advances queued work between steps so that each
 * assertion sees the refreshed store and grid.
 */
package cn.wg.app.tv.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.PlayHistory;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HistoryActivityTest extends TvTestBase {

    /**
     * Names the title "片" plus the id and always sets episode "第1集". pos and dur feed the progress
     * and finished rules, so e(1, 60, 600) stands at 10%.
     */
    private static PlayHistory.Entry e(int id, int pos, int dur) {
        PlayHistory.Entry e = new PlayHistory.Entry();
        e.vodId = id; e.vodName = "片" + id; e.epName = "第1集"; e.currentTime = pos; e.duration = dur;
        return e;
    }

    /**
     * Returns ids in getAll order, which the assertions treat as newest first.
     */
    private static List<Integer> ids() {
        List<Integer> l = new ArrayList<>();
        for (PlayHistory.Entry x : PlayHistory.get().getAll()) l.add(x.vodId);
        return l;
    }

    /**
     * Reads a laid-out child, not an adapter item, so the grid must already hold at least i + 1
     * attached children.
     */
    private static String card(RecyclerView g, int i) {
        return ((TextView) g.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    /**
     * The first pump lets the dialog posted by the click actually show before getLatestDialog
     * reads it. The second pump lets the removal and the grid refresh run before the caller
     * asserts.
     */
    private static void confirm() {
        TvHost.pump(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TvHost.pump(100);
    }

    // Job 10: two titles newest first with bars; a card opens its detail; delete one (long press); clear all
    @Test
    public void listsOpensDeletesAndClears() {
        BillingManager.grantHours(1);
        PlayHistory.get().upsert(e(1, 60, 600));
        // Inserted after id 1, so 15 is the newest entry and must be the first card.
        PlayHistory.get().upsert(e(15, 200, 1000));
        HistoryActivity a = launch(intent(HistoryActivity.class));
        RecyclerView g = a.findViewById(R.id.grid);
        waitFor("cards", () -> g.getChildCount() == 2);
        assertEquals("片15", card(g, 0));
        assertEquals("片1", card(g, 1));
        ProgressBar p0 = g.getChildAt(0).findViewById(R.id.progress), p1 = g.getChildAt(1).findViewById(R.id.progress);
        assertTrue(p0.getVisibility() == View.VISIBLE && p1.getVisibility() == View.VISIBLE);
        // The bars show percent watched: 200 of 1000 gives 20, and 60 of 600 gives 10.
        assertEquals(20, p0.getProgress());
        assertEquals(10, p1.getProgress());
        g.getChildAt(0).performClick();
        waitFor("detail", () -> TvHost.top() instanceof DetailActivity);
        assertEquals(15, TvHost.top().getIntent().getIntExtra("id", 0));
        TvHost.top().finish();
        // Waits for the history screen to be on top again, then pumps so it can rebind before the
        // long press.
        waitFor("back", () -> TvHost.top() == a);
        TvHost.pump(100);
        // The first card is id 15. Confirming its delete dialog leaves only id 1 in the store.
        g.getChildAt(0).performLongClick();
        confirm();
        assertEquals(List.of(1), ids());
        waitFor("one card", () -> g.getChildCount() == 1 && card(g, 0).equals("片1"));
        a.findViewById(R.id.btn_clear).performClick();
        confirm();
        assertTrue(ids().isEmpty());
        assertTrue(shown(a, R.id.empty_view));
        assertEquals("暂无观看记录", text(a, R.id.empty_view));
    }

    // PlayHistory: finished (<= 5 s left or >= 98%) left out, newest first, shouldResume, finishing removes, MAX 50
    @Test
    public void historyRules() {
        PlayHistory h = PlayHistory.get();
        // Probes the finished rule. 94/100 has 6 s left and 94%, so it is kept. 95/100 has exactly
        // 5 s left and is dropped. 979/1000 is 97.9% and is kept. 980/1000 reaches 98% and is
        // dropped, which leaves [3, 1] newest first.
        h.upsert(e(1, 94, 100));
        h.upsert(e(2, 95, 100));
        h.upsert(e(3, 979, 1000));
        h.upsert(e(4, 980, 1000));
        assertEquals(List.of(3, 1), ids());
        // A 15 s position does not resume and 16 s does. A finished position never resumes.
        assertFalse(e(5, 15, 1000).shouldResume());
        assertTrue(e(5, 16, 1000).shouldResume());
        assertFalse(e(5, 980, 1000).shouldResume());
        // Moving id 1 to a finished position removes its entry instead of updating it.
        h.upsert(e(1, 96, 100));
        assertEquals(List.of(3), ids());
        // The 52 new ids 10..61 plus the remaining 3 make 53 entries. The cap of 50 keeps the
        // newest, 61 down to 12, and drops 3, 10 and 11.
        for (int i = 10; i < 62; i++) h.upsert(e(i, 30, 100));
        List<Integer> l = ids();
        assertEquals(50, l.size());
        assertEquals(61, (int) l.get(0));
        assertEquals(12, (int) l.get(49));
    }
}
