/*
 * Lists the unfinished titles stored in PlayHistory as cards and lets the user open or delete
 * them. refresh turns each history entry into a Vod, with the watched episode's name as the card
 * badge. It keeps the entry list in the same order, so one adapter position indexes both. A long
 * press or the menu key leads to confirmDelete, and both single delete and clear-all write to
 * PlayHistory and then refresh. onResume refreshes so that progress made in the player shows on
 * return.
 */
package cn.wg.app.tv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.adapter.VodAdapter;
import cn.wg.app.tv.model.Vod;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.PlayHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * 观看历史：未看完的影片（最新在前）带进度条；点卡片进详情页续播。
 * 长按卡片（或焦点在卡片上按菜单键）删除单条，「清空」删除全部，均需确认。
 */
public class HistoryActivity extends AppCompatActivity {

    private RecyclerView grid;
    private TextView emptyView;
    private Button btnClear;
    private VodAdapter adapter;
    /**
     * Runs parallel to the adapter's items, and confirmDelete looks entries up by adapter
     * position. It must therefore always be replaced together with the adapter data, as refresh
     * does.
     */
    private List<PlayHistory.Entry> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 付费拦截
        if (BillingManager.gate(this)) return;
        setContentView(R.layout.activity_history);

        grid = findViewById(R.id.grid);
        emptyView = findViewById(R.id.empty_view);
        btnClear = findViewById(R.id.btn_clear);

        grid.setLayoutManager(new GridLayoutManager(this, 6, RecyclerView.VERTICAL, false));
        adapter = new VodAdapter(this, true);
        adapter.setOnVodClicked((v, pos) -> {
            Intent it = new Intent(this, DetailActivity.class);
            it.putExtra("id", v.vod_id);
            startActivity(it);
        });
        grid.setAdapter(adapter);
        // 卡片长按（遥控器长按确认键）→ 删除确认
        grid.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override public void onChildViewAttachedToWindow(View v) {
                v.setOnLongClickListener(x -> {
                    // getChildAdapterPosition may return -1 for a view being removed, which
                    // confirmDelete ignores.
                    confirmDelete(grid.getChildAdapterPosition(x));
                    return true;
                });
            }
            @Override public void onChildViewDetachedFromWindow(View v) {}
        });

        btnClear.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.history_clear)
                .setMessage("确定清空全部观看记录？")
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    PlayHistory.get().clearAll();
                    refresh();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从播放/详情页回来时刷新进度；被付费拦截时 adapter 为空
        if (adapter != null) refresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 菜单键：删除当前焦点所在的卡片
        if (keyCode == KeyEvent.KEYCODE_MENU && grid != null) {
            View child = grid.getFocusedChild();
            if (child != null) {
                confirmDelete(grid.getChildAdapterPosition(child));
                return true;
            }
        }
        // Without a focused card, the menu key gets default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void refresh() {
        // Replaced before the adapter data below, keeping positions in the two lists aligned.
        entries = PlayHistory.get().getAll();
        List<Vod> vods = new ArrayList<>();
        for (PlayHistory.Entry e : entries) {
            Vod v = new Vod();
            v.vod_id = e.vodId;
            v.vod_name = e.vodName;
            v.vod_pic = e.vodPic;
            v.vod_remarks = e.epName;   // 角标显示看到的集
            vods.add(v);
        }
        adapter.setData(vods);
        emptyView.setVisibility(vods.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void confirmDelete(int pos) {
        // The range check covers -1 from a detached view and a position from a list that has since
        // shrunk.
        if (pos < 0 || pos >= entries.size()) return;
        // The entry is captured now, so OK deletes this title even if the list is refreshed while
        // the dialog is open.
        PlayHistory.Entry e = entries.get(pos);
        new AlertDialog.Builder(this)
                .setTitle(R.string.history_delete)
                .setMessage(e.vodName)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    PlayHistory.get().delete(e.vodId);
                    refresh();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
