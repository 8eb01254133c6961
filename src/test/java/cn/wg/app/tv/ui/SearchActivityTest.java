/*
 * Tests SearchActivity. Trending titles show on open, and a keyword can be submitted by the
 * button, the Enter key or the IME search action. The edge cases are blank input, no match and a
 * network error. The expected match counts come from the stub catalogue file, so they follow the
 * stub data rather than fixed numbers. start sets the activity field and must run first in every
 * test.
 */
package cn.wg.app.tv.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.api.ApiClient;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.util.BillingManager;

import org.junit.Test;

import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchActivityTest extends TvTestBase {

    private SearchActivity a;

    private RecyclerView grid() { return a.findViewById(R.id.grid); }

    /**
     * Returns the field so each caller picks its own way of submitting.
     */
    private EditText kw(String w) {
        EditText e = a.findViewById(R.id.keyword);
        e.setText(w);
        return e;
    }

    /**
     * Counts catalogue entries whose vod_name contains w, using a regex over the raw JSON text. It
     * relies on the file writing "vod_name": with one space before the value. It then waits until
     * exactly that many cards exist and are laid out, and checks that each title contains w.
     */
    private void results(String w) throws Exception {
        Matcher m = Pattern.compile("\"vod_name\": \"[^\"]*" + w).matcher(Files.readString(Path.of("stubs/server/catalogue.json")));
        int n = 0;
        while (m.find()) n++;
        int want = n;
        waitFor(w, () -> !shown(a, R.id.empty_view) && grid().getAdapter().getItemCount() == want && grid().getChildCount() == want);
        for (int i = 0; i < n; i++)
            assertTrue(((TextView) grid().getChildAt(i).findViewById(R.id.title)).getText().toString().contains(w));
    }

    private void start() {
        BillingManager.grantHours(1);
        a = launch(intent(SearchActivity.class));
    }

    // Job 7: trending = first 12 of the list; a keyword by button and by Enter/search action lists its matches
    @Test
    public void trendingThenKeywordByButtonAndEnter() throws Exception {
        start();
        // Trending is 12 titles, with 星河彼岸 first.
        waitFor("trending", () -> grid().getAdapter().getItemCount() == 12 && grid().getChildCount() > 0 && !shown(a, R.id.empty_view));
        assertEquals("星河彼岸", ((TextView) grid().getChildAt(0).findViewById(R.id.title)).getText().toString());
        kw("星");
        a.findViewById(R.id.btn_go).performClick();
        results("星");
        kw("小").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        results("小");
        kw("守护").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        results("守护");
    }

    // Job 7 edges: blank input starts nothing; no match shows 找到 0 个结果; a network error shows load_error
    @Test
    public void blankNoMatchAndError() {
        start();
        waitFor("trending", () -> grid().getAdapter().getItemCount() == 12);
        // Whitespace only counts as blank. After a pump, no search has started and the 12 trending
        // items remain.
        kw("   ");
        a.findViewById(R.id.btn_go).performClick();
        TvHost.pump(200);
        assertFalse(shown(a, R.id.empty_view));
        assertEquals(12, grid().getAdapter().getItemCount());
        kw("没有这部片").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("no match", () -> text(a, R.id.empty_view).equals("找到 0 个结果") && shown(a, R.id.empty_view));
        assertEquals(0, grid().getAdapter().getItemCount());
        // With DNS failing, the next search shows the load_error string in the empty view.
        ApiClient.init(a, new OkHttpClient.Builder().dns(h -> { throw new UnknownHostException(h); }).build());
        kw("星").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("error", () -> text(a, R.id.empty_view).equals(a.getString(R.string.load_error)));
    }
}
