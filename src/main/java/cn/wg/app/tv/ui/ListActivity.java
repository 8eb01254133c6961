/*
 * Pages through one category's titles. load asks ApiClient for a page; on success it sets page and
 * pageCount, fills the grid and updates the navigation buttons. page and pageCount change only on
 * a successful response, so prev and next count from the last page actually shown, and load
 * rejects targets outside 1..pageCount. Each request first shows the loading view and hides the
 * empty and error views; the result then shows the grid, the empty view or the error view.
 */
package cn.wg.app.tv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.adapter.VodAdapter;
import cn.wg.app.tv.api.ApiClient;
import cn.wg.app.tv.model.Vod;
import cn.wg.app.tv.util.BillingManager;

import java.util.ArrayList;

/**
 * 分类列表页：按分类分页展示，上一页/下一页，加载中/空/出错三种状态。
 *
 * extras："t" 分类 id（getList 的 tid），"c" 子分类（接口不支持，忽略），"title" 标题（可缺省）。
 */
public class ListActivity extends AppCompatActivity {

    private TextView title, pageInfo, loadingView, emptyView, errorView;
    private Button btnPrev, btnNext;
    private RecyclerView grid;
    private VodAdapter adapter;

    private int tid;
    private int page = 1;
    /**
     * Starts at 1 so the first load(1) passes the range check before any response has arrived.
     */
    private int pageCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 付费拦截
        if (BillingManager.gate(this)) return;
        setContentView(R.layout.activity_list);

        title = findViewById(R.id.title);
        pageInfo = findViewById(R.id.page_info);
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);
        errorView = findViewById(R.id.error_view);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        grid = findViewById(R.id.grid);

        // A missing extra gives tid 0, for which defaultTitle returns an empty title.
        tid = getIntent().getIntExtra("t", 0);
        String t = getIntent().getStringExtra("title");
        title.setText(TextUtils.isEmpty(t) ? defaultTitle(tid) : t);

        grid.setLayoutManager(new GridLayoutManager(this, 6, RecyclerView.VERTICAL, false));
        adapter = new VodAdapter(this, true);
        adapter.setOnVodClicked((v, pos) -> {
            Intent it = new Intent(this, DetailActivity.class);
            it.putExtra("id", v.vod_id);
            startActivity(it);
        });
        grid.setAdapter(adapter);

        btnPrev.setOnClickListener(v -> load(page - 1));
        btnNext.setOnClickListener(v -> load(page + 1));
        // Runs before the first load, so both buttons start disabled (page 1 of 1).
        updateButtons();
        load(1);
    }

    /** 首页的 Tab 不带标题，按分类 id 取默认名 */
    private String defaultTitle(int t) {
        // Only category ids 1 to 4 have a built-in name.
        switch (t) {
            case 1: return getString(R.string.tab_movies);
            case 2: return getString(R.string.tab_series);
            case 3: return getString(R.string.tab_variety);
            case 4: return getString(R.string.tab_anime);
            default: return "";
        }
    }

    private void load(int p) {
        // Example: on page 3 of 3, next calls load(4), which returns here without sending a
        // request.
        if (p < 1 || p > pageCount) return;
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        ApiClient.getList(tid, p, new ApiClient.Callback2<ApiClient.ListResult>() {
            @Override public void onSuccess(ApiClient.ListResult r) {
                loadingView.setVisibility(View.GONE);
                // Set only on success, so a failed page leaves the previous number in place and a
                // retry counts from it.
                page = p;
                // A pagecount of zero or less is treated as one page, so the range check always
                // allows page 1.
                pageCount = Math.max(1, r.pagecount);
                adapter.setData(r.list);
                // A null list counts as empty.
                emptyView.setVisibility(r.list == null || r.list.isEmpty() ? View.VISIBLE : View.GONE);
                pageInfo.setText(page + " / " + pageCount + "    共 " + r.total + " 部");
                // Jumps back to the top because the new page replaces the items in the same list.
                grid.scrollToPosition(0);
                updateButtons();
            }
            @Override public void onError(Exception e) {
                // 出错时清空列表，页码不变
                loadingView.setVisibility(View.GONE);
                adapter.setData(new ArrayList<Vod>());
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateButtons() {
        btnPrev.setEnabled(page > 1);
        btnNext.setEnabled(page < pageCount);
        // 禁用的按钮交出焦点
        if (!btnNext.isEnabled() && btnNext.isFocused() && btnPrev.isEnabled()) btnPrev.requestFocus();
        if (!btnPrev.isEnabled() && btnPrev.isFocused() && btnNext.isEnabled()) btnNext.requestFocus();
    }
}
