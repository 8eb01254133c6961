/*
 * Tests ListActivity's paged listing of one class from the stub server; the class id is passed in
 * the "t" extra. The helpers read the adapter item count, the page label and the prev/next enabled
 * state. The second test swaps ApiClient's HTTP client for one whose DNS lookup always fails, to
 * reach the error state.
 */
package cn.wg.app.tv.ui;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.api.ApiClient;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.util.BillingManager;

import org.junit.Test;

import java.net.UnknownHostException;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ListActivityTest extends TvTestBase {

    /**
     * Counts adapter items rather than laid-out children, so it reflects loaded data even before
     * layout runs.
     */
    private static int cards(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.grid)).getAdapter().getItemCount();
    }

    /**
     * Waits until the label starts with info and the page holds n cards. The label must also
     * contain 14, the class total (12 + 2). Prev is enabled only on page 2 and next only on page
     * 1, so with two pages the outer ends are disabled.
     */
    private static void page(Activity a, String info, int n) {
        waitFor("page " + info, () -> text(a, R.id.page_info).startsWith(info) && cards(a) == n);
        assertTrue(text(a, R.id.page_info).contains("14"));
        assertEquals(info.startsWith("2"), a.findViewById(R.id.btn_prev).isEnabled());
        assertEquals(info.startsWith("1"), a.findViewById(R.id.btn_next).isEnabled());
    }

    // Job 6: class 1 pages 1 → 2 → 1 with page info and ends disabled; a card opens its detail page
    @Test
    public void pagesThroughClassAndOpensDetail() {
        BillingManager.grantHours(1);
        ListActivity a = launch(intent(ListActivity.class).putExtra("t", 1));
        // 14 titles in pages of 12 give 12 cards on page 1 and 2 on page 2.
        page(a, "1 / 2", 12);
        a.findViewById(R.id.btn_next).performClick();
        page(a, "2 / 2", 2);
        a.findViewById(R.id.btn_prev).performClick();
        page(a, "1 / 2", 12);
        // An adapter count alone does not mean children are attached, and a click needs one.
        waitFor("cards laid out", () -> ((RecyclerView) a.findViewById(R.id.grid)).getChildCount() > 0);
        ((RecyclerView) a.findViewById(R.id.grid)).getChildAt(0).performClick();
        waitFor("detail", () -> TvHost.top() instanceof DetailActivity);
        assertEquals(1, TvHost.top().getIntent().getIntExtra("id", 0));
    }

    // Job 6 states: a class without titles shows the empty text, an unreachable API the error text
    @Test
    public void showsEmptyAndErrorStates() {
        BillingManager.grantHours(1);
        ListActivity a = launch(intent(ListActivity.class).putExtra("t", 5));
        // Class 5 holds no titles, so the list ends on the empty view with loading gone and no
        // error shown.
        waitFor("empty", () -> shown(a, R.id.empty_view) && !shown(a, R.id.loading_view));
        assertFalse(shown(a, R.id.error_view));
        // Every host lookup now throws, so requests fail before connecting. b is launched after
        // the swap so that its load hits the failing client.
        ApiClient.init(a, new OkHttpClient.Builder().dns(h -> { throw new UnknownHostException(h); }).build());
        ListActivity b = launch(intent(ListActivity.class).putExtra("t", 1));
        waitFor("error", () -> shown(b, R.id.error_view) && !shown(b, R.id.loading_view));
        assertEquals(0, cards(b));
        assertFalse(shown(b, R.id.empty_view));
    }
}
