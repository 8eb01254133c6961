/*
 * Binds Vod items to poster cards: title, the Vod's meta line, a poster loaded with Glide, an
 * optional remarks badge and, when built for the history screen, a watch-progress bar read from
 * PlayHistory. Each click hands the current Vod and its position to one OnItemClicked callback.
 * setData copies the given items into an internal list and rebinds everything.
 */
package cn.wg.app.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.model.Vod;
import cn.wg.app.tv.util.PlayHistory;
import cn.wg.app.tv.util.UrlUtils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class VodAdapter extends RecyclerView.Adapter<VodAdapter.VH> {

    public interface OnItemClicked { void onVodClicked(Vod vod, int pos); }

    private final Context ctx;
    private final List<Vod> list = new ArrayList<>();
    /**
     * Fixed at construction; each bind queries PlayHistory for the item's progress only when this
     * is true.
     */
    private final boolean showHistoryProgress;
    private OnItemClicked cb;

    public VodAdapter(Context ctx, boolean showHistoryProgress) {
        this.ctx = ctx;
        this.showHistoryProgress = showHistoryProgress;
    }

    public void setData(List<Vod> data) {
        list.clear();
        if (data != null) list.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnVodClicked(OnItemClicked c) { cb = c; }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int vt) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_vod_card, parent, false);
        VH holder = new VH(v);
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setClickable(true);
        // Every new card gets the card background in code and is made focusable and clickable, so
        // it can take focus and receive clicks.
        v.setBackgroundResource(R.drawable.bg_vod_card);
        v.setOnClickListener(view -> {
            int pos = holder.getAdapterPosition();
            if (cb != null && pos >= 0 && pos < list.size()) cb.onVodClicked(list.get(pos), pos);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        Vod vod = list.get(position);
        h.title.setText(vod.vod_name != null ? vod.vod_name : "");
        h.meta.setText(vod.getMetaLine());
        String pic = vod.vod_pic;
        // Falls back to the thumbnail when the main picture is null or empty. The chosen value
        // then passes through UrlUtils.toHttp before the emptiness check.
        if (pic == null || pic.length() == 0) pic = vod.vod_pic_thumb;
        pic = UrlUtils.toHttp(pic);
        if (pic != null && pic.length() > 0) {
            // Any Throwable from starting the Glide load leaves the panel colour in the poster
            // instead of failing the bind.
            try {
                Glide.with(ctx)
                     .load(pic)
                     .placeholder(R.color.bg_panel)
                     .centerCrop()
                     .into(h.poster);
            } catch (Throwable t) {
                h.poster.setImageResource(R.color.bg_panel);
            }
        } else {
            // Resetting to the panel colour matters because a recycled holder still shows the
            // previous item's poster.
            h.poster.setImageResource(R.color.bg_panel);
        }

        // 角标：显示 vod_remarks
        if (vod.vod_remarks != null && vod.vod_remarks.length() > 0) {
            h.remarks.setText(vod.vod_remarks);
            h.remarks.setVisibility(View.VISIBLE);
        } else {
            h.remarks.setVisibility(View.GONE);
        }

        // 底部进度条（历史页）
        int pct = 0;
        // Progress is looked up by vod_id on every bind; a missing entry or a percentage of 0 or
        // less hides the bar.
        if (showHistoryProgress) {
            PlayHistory.Entry e = PlayHistory.get().find(vod.vod_id);
            if (e != null) pct = e.progressPct();
        }
        // Visibility is set in both branches because holders are reused, so a bar shown for one
        // item must be hidden for the next.
        if (pct > 0) {
            h.progress.setProgress(pct);
            h.progress.setVisibility(View.VISIBLE);
        } else {
            h.progress.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() { return list.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title, meta, remarks;
        final ProgressBar progress;
        VH(View v) {
            super(v);
            poster = v.findViewById(R.id.poster);
            title = v.findViewById(R.id.title);
            meta = v.findViewById(R.id.meta);
            remarks = v.findViewById(R.id.remarks);
            progress = v.findViewById(R.id.progress);
        }
    }
}
