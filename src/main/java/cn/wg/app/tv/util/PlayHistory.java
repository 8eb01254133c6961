/*
 * Keeps a per-title list of unfinished playback positions as one JSON array in SharedPreferences,
 * behind a process-wide instance created by init. Every operation rereads and reparses the whole
 * array through getAll, which drops damaged and finished entries, clamps bad fields and sorts
 * newest first, so upsert and delete write back that cleaned list. The public methods are
 * synchronized on the instance, so another call on it cannot interleave with the read-modify-write
 * in upsert or delete. get returns null until init has run.
 */
package cn.wg.app.tv.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlayHistory {

    private static final String SP_NAME = "wgtv_history_sp";
    private static final String KEY = "wgtv_history";
    /**
     * Limit on stored entries; upsert keeps the first 50 of its list, which are the newest because
     * getAll sorts by updatedAt and new titles go to index 0.
     */
    private static final int MAX = 50;

    private static PlayHistory sInstance;

    /**
     * Replaces any earlier instance; must run before get is used.
     */
    public static void init(Context ctx) { sInstance = new PlayHistory(ctx); }
    public static PlayHistory get() { return sInstance; }

    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    private PlayHistory(Context ctx) {
        this.sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /** 读出全部未看完的记录。过滤掉 vodId/vodName 损坏的脏条目，
     *  同时把 currentTime/duration/updatedAt 用安全值兜底。 */
    public synchronized List<Entry> getAll() {
        List<Entry> all;
        try {
            String json = sp.getString(KEY, null);
            Type t = new TypeToken<List<Entry>>() {}.getType();
            // A missing key gives null JSON, which Gson turns into null; malformed JSON throws and
            // is treated the same way as an empty history.
            all = gson.fromJson(json, t);
        } catch (Throwable e) {
            all = null;
        }
        if (all == null) all = new ArrayList<Entry>();
        // 把已看完的条目过滤掉
        List<Entry> out = new ArrayList<Entry>();
        for (Entry e : all) {
            if (e == null) continue;
            if (e.vodId <= 0 || e.vodName == null) continue; // 损坏条目
            if (e.currentTime < 0) e.currentTime = 0;
            if (e.duration < 0) e.duration = 0;
            // Entries without a timestamp get the current time and sort as newest on this read;
            // these repairs reach storage only when a later write saves the list.
            if (e.updatedAt <= 0) e.updatedAt = System.currentTimeMillis();
            // Finished entries are dropped here, so find, upsert and delete never see them and the
            // next write removes them from storage.
            if (e.isFinished()) continue;
            out.add(e);
        }
        // 按最近更新时间倒序
        Collections.sort(out, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                // The long difference is reduced to its sign instead of being cast to int, so
                // large millisecond gaps cannot overflow the comparison.
                long diff = b.updatedAt - a.updatedAt;
                return diff > 0 ? 1 : diff < 0 ? -1 : 0;
            }
        });
        return out;
    }

    /** 查找同一部影片的续播记录 */
    public synchronized Entry find(int vodId) {
        // Scans the cleaned list, so an id whose record is finished or damaged returns null.
        for (Entry e : getAll()) {
            if (e.vodId == vodId) return e;
        }
        return null;
    }

    /** 插入或更新；已看完则移除该条记录（同一部影片只保留最近一条进度） */
    public synchronized void upsert(Entry entry) {
        // Null entries and non-positive ids are ignored, matching the getAll rule that drops such
        // ids.
        if (entry == null || entry.vodId <= 0) return;
        List<Entry> old = getAll();
        int idx = -1;
        for (int i = 0; i < old.size(); i++) {
            if (old.get(i).vodId == entry.vodId) { idx = i; break; }
        }
        // The caller's object is stamped and stored itself, so its updatedAt changes as a side
        // effect.
        entry.updatedAt = System.currentTimeMillis();
        if (entry.isFinished()) {
            // 看完了：移除旧记录，不再保存
            if (idx >= 0) old.remove(idx);
        } else if (idx >= 0) {
            old.set(idx, entry);
        } else {
            // New titles go to the front so the trim below keeps them.
            old.add(0, entry);
        }
        // Example: 51 entries after an insert keep indices 0 to 49; the sublist is copied into a
        // new list before serialising.
        List<Entry> trimmed = old.size() > MAX ? new ArrayList<Entry>(old.subList(0, MAX)) : old;
        sp.edit().putString(KEY, gson.toJson(trimmed)).apply();
    }

    /**
     * Removes only the first match; ids are unique because upsert replaces by id.
     */
    public synchronized void delete(int vodId) {
        List<Entry> old = getAll();
        for (int i = 0; i < old.size(); i++) {
            if (old.get(i).vodId == vodId) {
                old.remove(i);
                break;
            }
        }
        sp.edit().putString(KEY, gson.toJson(old)).apply();
    }

    public synchronized void clearAll() {
        sp.edit().remove(KEY).apply();
    }

    public static class Entry {
        public int vodId;
        public String vodName;
        public String vodPic;
        public int epIdx;
        public String epName;
        public int currentTime;
        public int duration;
        public long updatedAt;

        /** 进度百分比 0-100 */
        public int progressPct() {
            if (duration <= 0) return 0;
            // Integer math: currentTime 300 and duration 1200 give 30000 / 1200 = 25.
            int pct = (currentTime * 100) / duration;
            if (pct < 0) pct = 0;
            if (pct > 100) pct = 100;
            return pct;
        }

        /** 是否已看完（剩余 <= 5 或 位置 >= 98%） */
        public boolean isFinished() {
            if (duration <= 0) return false;
            // The lower threshold wins: duration 1000 finishes at 980 through the 98% rule,
            // duration 100 finishes at 95 through the minus-5 rule.
            return currentTime >= duration - 5 || currentTime >= (int)(duration * 0.98f);
        }

        /** 是否值得续播：已看 > 15 且没看完 */
        public boolean shouldResume() {
            if (isFinished()) return false;
            // Unfinished entries at 15 or below still return false.
            return currentTime > 15;
        }
    }
}
