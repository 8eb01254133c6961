/*
 * Builds a TV home screen in code: a row of tab buttons and, for each of four fixed category ids,
 * a header with a "more" button above a six-column grid whose adapter is stored in a map keyed by
 * that id. onCreate first lets BillingManager.gate stop setup, then builds the tabs and sections,
 * and only after every adapter is registered starts the per-category loads. ApiClient callbacks
 * fill the adapters or the class list. Tabs, "more" buttons and grid clicks open list or detail
 * screens through intents, and an update check runs silently at startup and with dialogs from the
 * update button.
 */
package cn.wg.app.tv.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.adapter.VodAdapter;
import cn.wg.app.tv.api.ApiClient;
import cn.wg.app.tv.model.Vod;
import cn.wg.app.tv.model.VodClass;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.OtaUpdater;
import cn.wg.app.tv.util.QRCodeUtil;
import cn.wg.app.tv.util.RemoteServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页：顶部 Tab（推荐 + 各固定分类）+ 每个分类一段内容（前 12 个）。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tabs are appended here in order; its parent is cast to HorizontalScrollView in onCreate, so
     * the layout must keep it as that view's direct child.
     */
    private LinearLayout tabContainer;
    private LinearLayout sectionsContainer;
    private HorizontalScrollView tabScroll;
    private Button btnLive, btnSearch, btnHistory, btnUpdate, btnRemote;

    // 4 个固定分类：tid -> 标题字符串资源
    private static final Object[][] SECTIONS = {
        {1, R.string.tab_movies},
        {2, R.string.tab_series},
        {4, R.string.tab_anime},
        {3, R.string.tab_variety},
    };

    /**
     * Holds one adapter per category id, filled by buildSection and read by loadSection and
     * onResume; an id missing from the map makes loadSection skip that section.
     */
    private final Map<Integer, VodAdapter> adapterByTid = new HashMap<>();
    /**
     * Replaced by the fetched list when loadClasses succeeds; a null result leaves the previous
     * list in place.
     */
    private List<VodClass> allClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 授权检查未放行时不继续构建主页
        if (BillingManager.gate(this)) return;
        // Reached only when the gate returned false; every findViewById below depends on this
        // layout being set.
        setContentView(R.layout.activity_main);

        sectionsContainer = findViewById(R.id.sections_container);
        tabContainer = findViewById(R.id.tab_container);
        // Throws ClassCastException if the layout ever wraps tab_container in anything other than
        // a HorizontalScrollView.
        tabScroll = (HorizontalScrollView) tabContainer.getParent();
        btnLive = findViewById(R.id.btn_live);
        btnSearch = findViewById(R.id.btn_search);
        btnHistory = findViewById(R.id.btn_history);
        btnUpdate = findViewById(R.id.btn_update);
        btnRemote = findViewById(R.id.btn_remote);
        btnRemote.setOnClickListener(v -> showRemoteQrDialog());

        btnLive.setOnClickListener(v -> startActivity(new Intent(this, LiveActivity.class)));
        btnSearch.setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        btnHistory.setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));
        btnUpdate.setOnClickListener(v -> checkUpdate(false));

        // Adds the recommend tab first, then one tab per SECTIONS row in array order, so the ids
        // appear as 1, 2, 4, 3.
        buildDefaultTabs();

        // 为每个分类构建一个 section 块（标题行 + 各自的 RecyclerView）
        for (Object[] s : SECTIONS) {
            // The array cells hold boxed Integers; the int cast unboxes them, so each row must be
            // exactly an Integer id and an Integer string resource.
            int tid = (int) s[0];
            String title = getString((int) s[1]);
            buildSection(tid, title);
        }

        // Both loads are asynchronous; the section loop runs only after buildSection has put every
        // adapter into adapterByTid.
        loadClasses();
        for (Object[] s : SECTIONS) {
            int tid = (int) s[0];
            loadSection(tid);
        }

        // Posting defers the focus request to the message queue, so it runs after the views are
        // attached rather than during onCreate.
        btnLive.post(() -> btnLive.requestFocus());

        // With silent true, only the update-available case can produce a dialog.
        checkUpdate(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only redraws the data each adapter already holds; nothing is fetched again on resume.
        for (VodAdapter a : adapterByTid.values()) a.notifyDataSetChanged();
    }

    /** 显示「遥控扫码」二维码弹窗。 */
    private void showRemoteQrDialog() {
        // The same URL is both encoded in the QR image and shown as text beneath it.
        String url = RemoteServer.buildUrl(this);

        // ---- 自定义弹窗内容（暗色背景：白标题 + 二维码 + 链接 + 提示）----
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(32), dp(26), dp(32), dp(24));
        box.setBackgroundColor(0xFF10131A);   // 深色背景

        TextView title = new TextView(this);
        title.setText(R.string.remote_title);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        ImageView img = new ImageView(this);
        // The bitmap is requested at 440 but displayed in a 300dp square; a null result leaves the
        // image empty while the text link still shows.
        Bitmap qr = QRCodeUtil.generate(url, 440);
        if (qr != null) img.setImageBitmap(qr);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(300), dp(300));
        ilp.setMargins(0, dp(20), 0, dp(20));
        box.addView(img, ilp);

        TextView link = new TextView(this);
        link.setText(url);
        link.setTextColor(0xFF8AB4FF);        // 浅蓝强调色
        link.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        link.setGravity(Gravity.CENTER);
        box.addView(link);

        TextView hint = new TextView(this);
        hint.setText(R.string.remote_hint);
        hint.setTextColor(0xFF66708A);        // 灰色提示
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint.setGravity(Gravity.CENTER);
        // Adds 4dp of extra space between lines, with the spacing multiplier kept at 1.
        hint.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.setMargins(0, dp(14), 0, 0);
        box.addView(hint, hlp);

        // A null button listener means OK just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setView(box)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The recommend tab scrolls the tab row back to its start instead of opening a screen; each
     * category tab opens the list screen with class 0 and no title.
     */
    private void buildDefaultTabs() {
        // 推荐 Tab（默认选中）
        addTab("推荐", v -> tabScroll.fullScroll(View.FOCUS_LEFT), true);
        for (Object[] s : SECTIONS) {
            int tid = (int) s[0];
            // tid is a new local on each loop pass, so each lambda captures its own category id.
            addTab(getString((int) s[1]), v -> openList(tid, 0, null), false);
        }
    }

    private void addTab(String label, View.OnClickListener listener, boolean focused) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(getResources().getColor(R.color.text_primary));
        // getDimension already returns pixels, so the unit is PX; using SP here would scale the
        // size a second time.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_h3));
        b.setPadding(dp(18), 0, dp(18), 0);
        b.setMinHeight(dp(48));
        b.setBackgroundResource(R.drawable.bg_tab);
        b.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        lp.rightMargin = dp(8);
        b.setLayoutParams(lp);
        b.setOnClickListener(listener);
        // Only marks the tab as selected; initial focus goes to the live button later in onCreate.
        if (focused) b.setSelected(true);
        tabContainer.addView(b);
    }

    private int dp(int v) {
        // Adds 0.5 and then truncates, which rounds positive values to the nearest pixel, e.g.
        // v=18 at density 2.625 gives 47.25+0.5=47.75, which becomes 47.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void buildSection(int tid, String label) {
        // section 头：标题 + "更多"按钮
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, dp(12));
        TextView title = new TextView(this);
        title.setText(label);
        title.setTextColor(getResources().getColor(R.color.text_primary));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_h2));
        title.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title take all leftover width, which pushes the "more"
        // button to the right edge.
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button more = new Button(this);
        more.setText(R.string.view_more);
        more.setBackgroundResource(R.drawable.bg_tab);
        more.setFocusable(true);
        more.setTextColor(getResources().getColor(R.color.text_primary));
        more.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body));
        more.setMinHeight(dp(40));
        more.setPadding(dp(16), 0, dp(16), 0);
        // Goes to the same list screen as this category's tab.
        more.setOnClickListener(v -> openList(tid, 0, null));
        head.addView(more);
        sectionsContainer.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView rv = new RecyclerView(this);
        // Lets grid items take focus before the RecyclerView itself does, so remote navigation
        // lands on an item.
        rv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // With nested scrolling off, the grid does not consume scroll gestures, so scrolling is
        // left to its ancestors.
        rv.setNestedScrollingEnabled(false);
        // Six columns: the 12 items requested in loadSection fill two rows.
        rv.setLayoutManager(new GridLayoutManager(this, 6, GridLayoutManager.VERTICAL, false));
        rv.setPadding(0, 0, 0, dp(30));
        VodAdapter adapter = new VodAdapter(this, true);
        // The position argument is ignored; only the item's vod_id is forwarded.
        adapter.setOnVodClicked((vod, pos) -> openDetail(vod.vod_id));
        rv.setAdapter(adapter);
        adapterByTid.put(tid, adapter);
        sectionsContainer.addView(rv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** 检查更新。silent=true 表示启动时静默：已是最新或检查失败时不弹窗。 */
    private void checkUpdate(boolean silent) {
        OtaUpdater.checkForUpdate(new OtaUpdater.UpdateCallback() {
            @Override public void onUpdateAvailable(String description, String downloadUrl) {
                // The silent flag is handed on to OtaUpdater's dialog.
                OtaUpdater.showUpdateDialog(MainActivity.this, description, downloadUrl, silent);
            }
            @Override public void onUpToDate() {
                // Any Throwable raised while building or showing the dialog is swallowed, so a
                // failure here never reaches the caller.
                if (!silent) try {
                    new android.app.AlertDialog.Builder(MainActivity.this)
                            .setTitle("检查更新").setMessage("当前已是最新版本").setPositiveButton("确定", null).show();
                } catch (Throwable ignored) {}
            }
            @Override public void onError(Exception e) {
                if (!silent) try {
                    new android.app.AlertDialog.Builder(MainActivity.this)
                            .setTitle("检查更新").setMessage("检查更新失败，请稍后重试").setPositiveButton("确定", null).show();
                } catch (Throwable ignored) {}
            }
        });
    }

    private void loadClasses() {
        ApiClient.getClasses(new ApiClient.Callback2<List<VodClass>>() {
            @Override public void onSuccess(List<VodClass> data) {
                // A null payload leaves allClasses unchanged.
                if (data == null) return;
                allClasses = data;
                // tab 已经固定，不再用 classes 重建
            }
            // Nothing is done on failure; the tabs built in buildDefaultTabs stay as they are.
            @Override public void onError(Exception e) {
                // 分类加载失败也无所谓，保持默认 tab
            }
        });
    }

    private void loadSection(int tid) {
        VodAdapter a = adapterByTid.get(tid);
        // Returns early if no section was built for this id.
        if (a == null) return;
        // Requests the first 12 items; on error the adapter is given an empty list, which clears
        // any items it was already showing.
        ApiClient.getSection(tid, 12, new ApiClient.Callback2<List<Vod>>() {
            @Override public void onSuccess(List<Vod> data) { a.setData(data); }
            @Override public void onError(Exception e) { a.setData(new ArrayList<>()); }
        });
    }

    private void openDetail(int vodId) {
        Intent it = new Intent(this, DetailActivity.class);
        // The detail screen receives the item under the key "id".
        it.putExtra("id", vodId);
        startActivity(it);
    }

    private void openList(int typeId, int classId, String title) {
        Intent it = new Intent(this, ListActivity.class);
        it.putExtra("t", typeId);
        it.putExtra("c", classId);
        // The title extra is added only when non-empty; both shown callers pass null, so they
        // never set it.
        if (!TextUtils.isEmpty(title)) it.putExtra("title", title);
        startActivity(it);
    }
}
