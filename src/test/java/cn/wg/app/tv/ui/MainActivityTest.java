/*
 * Drives MainActivity's home screen. Tab labels and four card sections load, and cards, section
 * headers, tabs and top buttons open their screens. Each opened screen is checked by waiting for
 * it to be on top, reading its intent and then finishing it, so home is on top again for the next
 * step. The remote button's dialog must show the URL that RemoteServer builds. Further tests check
 * header text size on an xhdpi screen and D-pad focus from the live button.
 */
package cn.wg.app.tv.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.TvTestBase;
import cn.wg.app.tv.host.TvHost;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.RemoteServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;

/** With real text widths (NATIVE), as the start command runs: there the tabs overflow their strip. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends TvTestBase {

    /**
     * Finishes the opened screen and pumps so it is gone before the next click. It returns the
     * screen so callers can read its intent.
     */
    private static Activity open(View v, Class<?> c) {
        v.performClick();
        waitFor(c.getSimpleName(), () -> c.isInstance(TvHost.top()));
        Activity a = TvHost.top();
        a.finish();
        TvHost.pump(0);
        return a;
    }

    /**
     * Depth-first search for a TextView whose text equals s exactly.
     */
    private static boolean has(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (has(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    // Job 5: tabs, four sections of 12, 更多/tabs/cards/buttons open their screens, remote QR dialog
    @Test
    public void homeShowsSectionsAndOpensScreens() {
        BillingManager.grantHours(1);
        MainActivity a = launch(intent(MainActivity.class));
        ViewGroup tabs = a.findViewById(R.id.tab_container), secs = a.findViewById(R.id.sections_container);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) labels.append(((TextView) tabs.getChildAt(i)).getText()).append(' ');
        assertEquals("推荐 电影 电视剧 动漫 综艺 ", labels.toString());
        // Children alternate between a header and a card row, so 8 children make four sections
        // with rows at the odd indices.
        assertEquals(8, secs.getChildCount());
        waitFor("sections", () -> {
            // Requires 12 items in each row at 1, 3, 5 and 7, and at least one laid-out child in
            // the first row so there is a card to click.
            for (int i = 1; i < 8; i += 2)
                if (((RecyclerView) secs.getChildAt(i)).getAdapter().getItemCount() != 12) return false;
            return ((RecyclerView) secs.getChildAt(1)).getChildCount() > 0;
        });
        View card = ((RecyclerView) secs.getChildAt(1)).getChildAt(0);
        assertEquals("星河彼岸", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals(1, open(card, DetailActivity.class).getIntent().getIntExtra("id", 0));
        // Index 2 is the second section's header; its child 1 opens the list for class 2.
        assertEquals(2, open(((ViewGroup) secs.getChildAt(2)).getChildAt(1), ListActivity.class).getIntent().getIntExtra("t", 0));
        // Tab 3, 动漫, opens the list for class 4.
        assertEquals(4, open(tabs.getChildAt(3), ListActivity.class).getIntent().getIntExtra("t", 0));
        open(a.findViewById(R.id.btn_live), LiveActivity.class);
        open(a.findViewById(R.id.btn_search), SearchActivity.class);
        open(a.findViewById(R.id.btn_history), HistoryActivity.class);
        // Every opened screen was finished, so home must be on top again.
        assertTrue(TvHost.top() == a);
        a.findViewById(R.id.btn_remote).performClick();
        TvHost.pump(0);
        // All shown dialogs are scanned for the exact URL text, not just the latest one.
        String url = RemoteServer.buildUrl(a);
        waitFor("remote QR dialog", () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.getWindow() != null && has(d.getWindow().getDecorView(), url)));
    }

    // rule: a section title is text_h2 on a dense screen too
    @Test
    @Config(qualifiers = "xhdpi")
    public void sectionTitleKeepsItsSizeOnDenseScreens() {
        BillingManager.grantHours(1);
        MainActivity a = launch(intent(MainActivity.class));
        // The container's first child is the first section header, and its child 0 is the title
        // text.
        ViewGroup head = (ViewGroup) ((ViewGroup) a.findViewById(R.id.sections_container)).getChildAt(0);
        // Both values are pixels resolved for xhdpi, compared within half a pixel.
        assertEquals(a.getResources().getDimension(R.dimen.text_h2), ((TextView) head.getChildAt(0)).getTextSize(), 0.5f);
    }

    // rule: RIGHT from 直播 goes to 搜索, not to a tab scrolled out of the strip
    @Test
    public void rightFromLiveGoesToSearch() {
        BillingManager.grantHours(1);
        MainActivity a = launch(intent(MainActivity.class));
        // The live button holds focus on launch.
        assertTrue(a.findViewById(R.id.btn_live).isFocused());
        tvKey(a, KEYCODE_DPAD_RIGHT);
        assertTrue(a.findViewById(R.id.btn_search).isFocused());
    }
}
