/*
 * Lets the user search by keyword and shows the matching titles in a six-column grid; picking one
 * opens DetailActivity with its vod_id. Before any search, the grid shows the start of the
 * ApiClient.getList result. The keyboard's search action, the Enter key and the Go button all run
 * doSearch. lastWd, the latest submitted keyword, is read by both callbacks, so neither a late
 * trending list nor an outdated search result can overwrite the newest search.
 */
package cn.wg.app.tv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.List;

/**
 * 搜索页。
 *
 * 未搜索时展示列表前 12 条，点击结果进入 DetailActivity。
 */
public class SearchActivity extends AppCompatActivity {

    private EditText keyword;
    private Button btnGo;
    private RecyclerView grid;
    private TextView emptyView;
    private VodAdapter adapter;
    /**
     * Latest submitted keyword; it stays empty until the first non-blank search.
     */
    private String lastWd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 付费拦截
        if (BillingManager.gate(this)) return;
        setContentView(R.layout.activity_search);

        keyword = findViewById(R.id.keyword);
        btnGo = findViewById(R.id.btn_go);
        grid = findViewById(R.id.grid);
        emptyView = findViewById(R.id.empty_view);

        grid.setLayoutManager(new GridLayoutManager(this, 6, RecyclerView.VERTICAL, false));
        adapter = new VodAdapter(this, true);
        adapter.setOnVodClicked(new VodAdapter.OnItemClicked() {
            @Override public void onVodClicked(Vod v, int position) {
                openDetail(v.vod_id);
            }
        });
        grid.setAdapter(adapter);

        keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's search action or a hardware Enter event; for any other
                // action it returns false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doSearch(); }
        });

        emptyView.setText(R.string.trending_title);
        ApiClient.getList(0, 1, new ApiClient.Callback2<ApiClient.ListResult>() {
            @Override public void onSuccess(ApiClient.ListResult r) {
                // Once a search has started, the trending list no longer replaces its results.
                if (!lastWd.isEmpty()) return;
                List<Vod> list = r.list != null ? r.list : new ArrayList<Vod>();
                // Copies the first 12 into a new list, e.g. 20 results show 12.
                if (list.size() > 12) list = new ArrayList<>(list.subList(0, 12));
                adapter.setData(list);
                // An empty list replaces the trending title with the empty-search text; otherwise
                // the label is hidden.
                if (list.isEmpty()) emptyView.setText(R.string.search_empty);
                else emptyView.setVisibility(View.GONE);
            }
            @Override public void onError(Exception e) {
                if (!lastWd.isEmpty()) return;
                adapter.setData(new ArrayList<Vod>());
            }
        });
    }

    private void openDetail(int vodId) {
        Intent i = new Intent(this, DetailActivity.class);
        i.putExtra("id", vodId);
        startActivity(i);
    }

    private void doSearch() {
        // Trims whitespace, so a blank or space-only keyword does nothing and the current grid
        // stays.
        String wd = (keyword.getText() != null) ? keyword.getText().toString().trim() : "";
        if (wd.length() == 0) return;
        // Recorded before the request so responses can be matched to it and the trending callback
        // stands down.
        lastWd = wd;
        emptyView.setText(R.string.loading);
        emptyView.setVisibility(View.VISIBLE);
        // wd is captured per call; e.g. searching "a" and then "ab" drops a late "a" response
        // because lastWd is then "ab".
        ApiClient.search(wd, 1, new ApiClient.Callback2<ApiClient.ListResult>() {
            @Override public void onSuccess(ApiClient.ListResult r) {
                // Only the answer to the latest keyword is shown.
                if (!wd.equals(lastWd)) return;
                adapter.setData(r.list);
                if (r.list == null || r.list.isEmpty()) {
                    // No results are shown as the result-count text formatted with 0.
                    emptyView.setText(String.format(getString(R.string.search_result_fmt), 0));
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
            @Override public void onError(Exception e) {
                if (!wd.equals(lastWd)) return;
                // A failed search clears the grid and shows the load-error text.
                adapter.setData(new ArrayList<Vod>());
                emptyView.setText(R.string.load_error);
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }
}
