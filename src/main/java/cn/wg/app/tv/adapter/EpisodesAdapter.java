/*
 * Feeds a RecyclerView of episode buttons from its own copy of an EpisodeInfo list, marks one
 * position as selected, and reports each click through a single OnEpClicked callback with the
 * position and its item. Both setData and setSelected force a full rebind, so the selection
 * highlight is redrawn after either call.
 */
package cn.wg.app.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.model.EpisodeInfo;

import java.util.ArrayList;
import java.util.List;

public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.VH> {

    public interface OnEpClicked { void onEpisodeClicked(int index, EpisodeInfo ep); }

    private final Context ctx;
    private final List<EpisodeInfo> list = new ArrayList<>();
    /**
     * -1 matches no position, so nothing is highlighted until setSelected is called; an index
     * outside the list also highlights nothing.
     */
    private int selectedIdx = -1;
    private OnEpClicked cb;

    public EpisodesAdapter(Context ctx) { this.ctx = ctx; }

    public void setData(List<EpisodeInfo> data) {
        list.clear();
        if (data != null) list.addAll(data);
        notifyDataSetChanged();
    }

    public void setSelected(int idx) { selectedIdx = idx; notifyDataSetChanged(); }

    public void setOnEpClicked(OnEpClicked c) { cb = c; }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int vt) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_episode, parent, false);
        VH holder = new VH(v);
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setOnClickListener(view -> {
            // The position is read at click time rather than captured at creation because holders
            // are reused; a negative or out-of-range position is ignored.
            int pos = holder.getAdapterPosition();
            if (cb != null && pos >= 0 && pos < list.size()) cb.onEpisodeClicked(pos, list.get(pos));
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        EpisodeInfo ep = list.get(position);
        String label = ep.name;
        // An item with a null or empty name falls back to a 1-based label, e.g. position 2 shows
        // 第3集.
        if (label == null || label.length() == 0) label = "第" + (position + 1) + "集";
        holder.name.setText(label);
        boolean sel = position == selectedIdx;
        // Selected and activated come from the same flag, so any state-based styling on the label
        // follows the current episode.
        holder.name.setSelected(sel);
        holder.name.setActivated(sel);
    }

    @Override
    public int getItemCount() { return list.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView name;
        VH(View v) {
            super(v);
            name = v.findViewById(R.id.name);
        }
    }
}
