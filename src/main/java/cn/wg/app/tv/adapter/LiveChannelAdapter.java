/*
 * Flattens a channel list into one RecyclerView in which each group header is followed by its
 * channels, using LiveManager.groupBy for the grouping and its map's iteration order for the
 * layout. Each channel row gets a running channel index that skips headers. Callers and the click
 * callback therefore work in channel indexes, while the adapter maps them to row positions.
 * Selection is stored as a channel index, and setSelectedChannel returns the row position to
 * scroll to.
 */
package cn.wg.app.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.tv.R;
import cn.wg.app.tv.model.LiveChannel;
import cn.wg.app.tv.util.LiveManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 直播频道列表适配器：支持两种行类型
 *  - 0：分组标题
 *  - 1：频道条目
 */
public class LiveChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** channelIndex 是按分组打平后的 0..n-1 索引 */
    public interface OnChannelClicked { void onChannelClicked(int channelIndex, LiveChannel ch); }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CHANNEL = 1;

    /**
     * One entry per visible row; a header uses only title, a channel row uses channel and
     * channelIndex, and the unused fields keep their defaults.
     */
    private static class Row {
        int type;
        String title;       // 分组标题
        LiveChannel channel;
        int channelIndex = -1;
        Row(int t) { type = t; }
    }

    private final Context ctx;
    private final List<Row> rows = new ArrayList<>();
    private int selectedIndex = -1;   // 频道级别的索引
    private OnChannelClicked cb;

    public LiveChannelAdapter(Context ctx) { this.ctx = ctx; }

    public void setOnChannelClicked(OnChannelClicked c) { cb = c; }

    public void setData(List<LiveChannel> channels) {
        rows.clear();
        if (channels == null) { notifyDataSetChanged(); return; }
        Map<String, List<LiveChannel>> groups = LiveManager.groupBy(channels);
        // The counter keeps running across groups: with group A of two channels and group B of
        // one, the rows are header A, 0, 1, header B, 2, so channel 2 sits at row 4.
        int idx = 0;
        for (Map.Entry<String, List<LiveChannel>> g : groups.entrySet()) {
            Row head = new Row(TYPE_HEADER);
            head.title = g.getKey();
            rows.add(head);
            for (LiveChannel ch : g.getValue()) {
                Row r = new Row(TYPE_CHANNEL);
                r.channel = ch;
                r.channelIndex = idx++;
                rows.add(r);
            }
        }
        notifyDataSetChanged();
    }

    /** 返回对应的 row 下标 */
    public int setSelectedChannel(int index) {
        // Every row is rebound because both the previously selected row and the new one change
        // appearance.
        selectedIndex = index;
        notifyDataSetChanged();
        return getAdapterPosition(index);
    }

    /**
     * Linear scan over the rows. It returns -1 for an index that no channel has, such as -1 or a
     * value past the last channel, so callers must check the result before scrolling.
     */
    public int getAdapterPosition(int channelIndex) {
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.type == TYPE_CHANNEL && r.channelIndex == channelIndex) return i;
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) { return rows.get(position).type; }

    @Override
    public int getItemCount() { return rows.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        if (vt == TYPE_HEADER) {
            View v = inflater.inflate(R.layout.item_live_group, parent, false);
            return new HeaderVH(v);
        }
        View v = inflater.inflate(R.layout.item_live_channel, parent, false);
        ChannelVH holder = new ChannelVH(v);
        v.setOnClickListener(view -> {
            int pos = holder.getAdapterPosition();
            // Headers are inflated without a listener. The bounds check drops clicks from holders
            // with no current position, and the type check keeps a header row from reaching the
            // callback.
            if (pos < 0 || pos >= rows.size()) return;
            Row r = rows.get(pos);
            if (cb != null && r.type == TYPE_CHANNEL) cb.onChannelClicked(r.channelIndex, r.channel);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row r = rows.get(position);
        if (holder instanceof HeaderVH) {
            ((HeaderVH) holder).title.setText(r.title);
        } else if (holder instanceof ChannelVH) {
            ChannelVH ch = (ChannelVH) holder;
            // The displayed number is the channel index plus one, so numbering continues across
            // all groups instead of restarting in each group.
            ch.name.setText((r.channelIndex + 1) + ". " + r.channel.name);
            boolean sel = r.channelIndex == selectedIndex;
            ch.name.setSelected(sel);
            ch.name.setActivated(sel);
        }
    }

    static class HeaderVH extends RecyclerView.ViewHolder {
        final TextView title;
        HeaderVH(View v) { super(v); title = v.findViewById(R.id.group_title); }
    }

    static class ChannelVH extends RecyclerView.ViewHolder {
        final TextView name;
        ChannelVH(View v) { super(v); name = v.findViewById(R.id.channel_name); }
    }
}
