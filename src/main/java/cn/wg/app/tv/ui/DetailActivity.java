/*
 * Shows one title's detail screen behind a billing gate. It reads the id from the intent and
 * fetches the detail through ApiClient. It then binds the poster and texts, splits the play
 * strings into source groups, and fills the episode grid for the selected source. groups and
 * srcIdx hold the current source, and episodes(), the play button and episode clicks all read
 * through them. Play history decides whether the button continues an episode. A second request
 * fills related titles of the same type, minus this one.
 */
package cn.wg.app.tv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.adapter.EpisodesAdapter;
import cn.wg.app.tv.adapter.VodAdapter;
import cn.wg.app.tv.api.ApiClient;
import cn.wg.app.tv.model.EpisodeInfo;
import cn.wg.app.tv.model.PlaySourceGroup;
import cn.wg.app.tv.model.Vod;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.PlayHistory;
import cn.wg.app.tv.util.UrlUtils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情页：海报、标题、信息、简介、选集（按播放源）、播放/继续播放、相关推荐。
 */
public class DetailActivity extends AppCompatActivity {

    private ImageView poster;
    private TextView title, meta, metaGrid, synopsis, relatedTitle, loadingView, errorView;
    private LinearLayout tagsBar;
    private RecyclerView epGrid, relatedGrid;
    private Button btnPlay;
    private EpisodesAdapter epAdapter;
    private VodAdapter relatedAdapter;

    private int vodId;
    private Vod vod;
    private List<PlaySourceGroup> groups = new ArrayList<>();
    /**
     * Index into groups of the source being shown. episodes() accepts an index past the end, which
     * is the case before the detail has loaded.
     */
    private int srcIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 付费拦截
        if (BillingManager.gate(this)) return;
        setContentView(R.layout.activity_detail);

        poster = findViewById(R.id.poster);
        title = findViewById(R.id.title);
        meta = findViewById(R.id.meta);
        metaGrid = findViewById(R.id.meta_grid);
        synopsis = findViewById(R.id.synopsis);
        tagsBar = findViewById(R.id.tags_bar);
        epGrid = findViewById(R.id.ep_grid);
        relatedTitle = findViewById(R.id.related_title);
        relatedGrid = findViewById(R.id.related_grid);
        btnPlay = findViewById(R.id.btn_play);
        loadingView = findViewById(R.id.loading_view);
        errorView = findViewById(R.id.error_view);

        // The grid is 8 columns wide and does not scroll on its own, so the page scrolls as a
        // whole.
        epGrid.setLayoutManager(new GridLayoutManager(this, 8));
        epGrid.setNestedScrollingEnabled(false);
        epAdapter = new EpisodesAdapter(this);
        epAdapter.setOnEpClicked((idx, ep) -> play(idx));
        epGrid.setAdapter(epAdapter);

        relatedGrid.setLayoutManager(new GridLayoutManager(this, 6));
        relatedGrid.setNestedScrollingEnabled(false);
        relatedAdapter = new VodAdapter(this, false);
        relatedAdapter.setOnVodClicked((v, pos) -> {
            Intent it = new Intent(this, DetailActivity.class);
            it.putExtra("id", v.vod_id);
            startActivity(it);
        });
        relatedGrid.setAdapter(relatedAdapter);

        // 数据到达前按钮不可用
        btnPlay.setEnabled(false);
        btnPlay.setOnClickListener(v -> {
            PlayHistory.Entry e = PlayHistory.get().find(vodId);
            // Resumes the recorded episode only if its index exists in the current source;
            // otherwise it starts at 0. For example, a stored epIdx of 5 with a 3-episode source
            // plays index 0.
            play(e != null && e.epIdx < episodes().size() ? e.epIdx : 0);
        });

        // A missing extra becomes id 0 and is requested as is. A null result then shows the error
        // view.
        vodId = getIntent().getIntExtra("id", 0);
        ApiClient.getDetail(vodId, new ApiClient.Callback2<Vod>() {
            @Override public void onSuccess(Vod data) {
                // 未知 id 时接口返回 null
                if (data == null) showError(); else bind(data);
            }
            @Override public void onError(Exception e) { showError(); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从播放页回来时刷新「继续播放」
        if (vod != null) updatePlayButton();
    }

    private void showError() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void bind(Vod v) {
        vod = v;
        title.setText(v.vod_name != null ? v.vod_name : "");
        meta.setText(v.getMetaLine());
        metaGrid.setText(v.getMetaGridStr().trim());
        synopsis.setText(v.vod_content != null ? v.vod_content.trim() : "");
        String pic = UrlUtils.toHttp(v.vod_pic);
        try {
            // Any Throwable from the image load falls back to the plain panel colour, so the rest
            // of bind still runs.
            Glide.with(this).load(pic).placeholder(R.color.bg_panel).centerCrop().into(poster);
        } catch (Throwable t) {
            poster.setImageResource(R.color.bg_panel);
        }

        // Tag buttons are only ever added here and never removed, so bind is expected to run once
        // per Activity.
        groups = parseSources(v.vod_play_from, v.vod_play_url);
        // 多个播放源时每个源一个按钮
        if (groups.size() > 1) {
            for (int i = 0; i < groups.size(); i++) {
                // Copied into a per-iteration local so that each listener keeps its own index.
                int idx = i;
                Button b = new Button(this);
                b.setText(groups.get(i).sourceName);
                b.setTextColor(getResources().getColor(R.color.text_primary));
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body));
                b.setBackgroundResource(R.drawable.bg_tab);
                b.setFocusable(true);
                b.setOnClickListener(x -> selectSource(idx));
                tagsBar.addView(b);
            }
        }
        // Always starts on the first source. With no groups this still sets an empty grid and the
        // plain play label.
        selectSource(0);

        loadingView.setVisibility(View.GONE);
        // Stays disabled when nothing parsed or the first source has no episodes, so the button
        // cannot start an empty list.
        btnPlay.setEnabled(!episodes().isEmpty());
        btnPlay.requestFocus();
        loadRelated(v.type_id);
    }

    private void selectSource(int idx) {
        srcIdx = idx;
        // Only the tag at idx is marked selected.
        for (int i = 0; i < tagsBar.getChildCount(); i++) tagsBar.getChildAt(i).setSelected(i == idx);
        epAdapter.setData(episodes());
        // The continue state is refreshed because the stored episode index may not exist in the
        // new source.
        updatePlayButton();
    }

    private List<EpisodeInfo> episodes() {
        // Returns a fresh empty list when srcIdx is out of range, so callers can use size()
        // without a null check.
        return srcIdx < groups.size() ? groups.get(srcIdx).episodes : new ArrayList<EpisodeInfo>();
    }

    private void updatePlayButton() {
        PlayHistory.Entry e = PlayHistory.get().find(vodId);
        // When the stored index fits the current source, the grid highlights that episode;
        // otherwise -1 clears the highlight.
        boolean cont = e != null && e.epIdx < episodes().size();
        btnPlay.setText(cont ? R.string.btn_continue_play : R.string.btn_play);
        epAdapter.setSelected(cont ? e.epIdx : -1);
    }

    /** 源之间用 $$$ 分隔，集之间用 #，集名与地址用 $ */
    private List<PlaySourceGroup> parseSources(String from, String urls) {
        List<PlaySourceGroup> out = new ArrayList<>();
        if (TextUtils.isEmpty(urls)) return out;
        // Names are paired with sources by position. A source with no name gets a fallback label
        // plus its 1-based number.
        String[] names = from != null ? from.split("\\$\\$\\$") : new String[0];
        String[] srcs = urls.split("\\$\\$\\$");
        for (int i = 0; i < srcs.length; i++) {
            PlaySourceGroup g = new PlaySourceGroup();
            g.sourceName = i < names.length ? names[i] : "线路" + (i + 1);
            for (String part : srcs[i].split("#")) {
                int k = part.indexOf('$');
                String n = k >= 0 ? part.substring(0, k) : "";
                String u = k >= 0 ? part.substring(k + 1) : part;
                // Blank addresses are dropped before numbering, so default episode names count
                // only the episodes kept.
                if (u.trim().isEmpty()) continue;
                if (n.isEmpty()) n = getString(R.string.ep_name_fmt, g.episodes.size() + 1);
                g.episodes.add(new EpisodeInfo(n, u.trim()));
            }
            // Sources with no playable episode are left out, which moves later sources down one
            // index.
            if (!g.episodes.isEmpty()) out.add(g);
        }
        return out;
    }

    private void play(int idx) {
        List<EpisodeInfo> list = episodes();
        // Ignores calls made before the detail arrives and any index outside the current source.
        if (vod == null || idx < 0 || idx >= list.size()) return;
        // The whole episode list of the current source is sent as bundles with keys n and u, so
        // the player can move between episodes.
        ArrayList<Bundle> eps = new ArrayList<>();
        for (EpisodeInfo ep : list) {
            Bundle b = new Bundle();
            b.putString("n", ep.name);
            b.putString("u", ep.url);
            eps.add(b);
        }
        Intent it = new Intent(this, PlayActivity.class);
        it.putExtra("id", vod.vod_id);
        it.putExtra("name", vod.vod_name);
        it.putExtra("pic", vod.vod_pic);
        it.putExtra("epIdx", idx);
        it.putExtra("epName", list.get(idx).name);
        it.putExtra("playUrl", list.get(idx).url);
        it.putParcelableArrayListExtra("eps", eps);
        startActivity(it);
    }

    private void loadRelated(int typeId) {
        // Asks for 12 titles of this title's type. The current title is filtered out, so up to 12
        // remain, or 11 when this title is among them.
        ApiClient.getSection(typeId, 12, new ApiClient.Callback2<List<Vod>>() {
            @Override public void onSuccess(List<Vod> data) {
                List<Vod> out = new ArrayList<>();
                if (data != null) for (Vod r : data) if (r.vod_id != vodId) out.add(r);
                relatedAdapter.setData(out);
                int vis = out.isEmpty() ? View.GONE : View.VISIBLE;
                relatedTitle.setVisibility(vis);
                relatedGrid.setVisibility(vis);
            }
            // On failure the related section is hidden rather than left empty.
            @Override public void onError(Exception e) {
                relatedTitle.setVisibility(View.GONE);
                relatedGrid.setVisibility(View.GONE);
            }
        });
    }
}
