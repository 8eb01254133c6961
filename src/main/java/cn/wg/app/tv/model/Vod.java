/*
 * Gson model for one catalogue entry, with fields named after the JSON keys the API returns so
 * Gson can fill them directly. Besides the raw data it offers display helpers: an integer score
 * and two formatted text blocks. Each helper is built only from fields that are non-empty.
 */
package cn.wg.app.tv.model;

import android.text.TextUtils;

public class Vod {
    // —— 标识 ——
    public int    vod_id;
    public String group_id;

    // —— 主信息 ——
    public String vod_name;
    public String vod_pic;
    public String vod_remarks;
    public String vod_en;

    // —— 分类 ——
    public int    type_id;
    public String type_name;

    // —— 播放 ——
    public String vod_play_from;
    public String vod_play_url;

    // —— 其他字段 ——
    public String vod_actor_string;
    public String vod_director;
    public String vod_area;
    public String vod_lang;
    public String vod_year;
    public String vod_content;
    public String vod_score;
    public String vod_score_all;
    public String vod_score_num;
    public String vod_douban_score;
    public String vod_douban_id;
    public String vod_plot_name;
    public String vod_plot_detail;
    public String vod_plot;
    public String vod_pubdate;
    public String vod_pic_thumb;
    public String vod_pic_slide;
    public String vod_pic_screenshot;
    public String vod_isend;
    public String vod_hits;
    public String vod_hits_day;
    public String vod_hits_week;
    public String vod_hits_month;
    public String vod_up;
    public String vod_down;
    public String vod_writer;
    public String vod_version;
    public String vod_state;
    public String vod_copyright;
    public String vod_level;
    public String vod_lock;
    public String vod_points;
    public String vod_points_play;
    public String vod_points_down;
    public String vod_tags;
    public String vod_rel_vod;
    public String vod_duration;
    public String vod_total;
    public String vod_trysee;
    public String vod_down_from;
    public String vod_down_server;
    public String vod_down_note;
    public String vod_down_url;
    public String vod_play_server;
    public String vod_play_note;
    public String vod_pwd_play;
    public String vod_pwd_download;
    public String vod_pwd_url;
    public String vod_author;
    public String vod_extend;
    public String vod_jumpurl;
    public String vod_note;
    public String vod_reurl;
    public String vod_time;
    public String vod_time_add;
    public String vod_time_hits;
    public String vod_time_make;
    public String vod_tpl;
    public String vod_tpl_down;
    public String vod_tpl_play;

    /** 评分 ×10 取整，优先豆瓣评分 */
    public int getScoreInt() {
        // Multiplies by 10 and truncates, so "7.5" gives 75 and "7.55" also gives 75. The douban
        // score is used only if it parses to above zero. Otherwise, including on a parse error,
        // vod_score is tried, and 0 is returned if that is empty or unparseable.
        try {
            if (!TextUtils.isEmpty(vod_douban_score)) {
                int v = (int) (Float.parseFloat(vod_douban_score) * 10);
                if (v > 0) return v;
            }
        } catch (Throwable ignored) {}
        try {
            if (!TextUtils.isEmpty(vod_score)) return (int) (Float.parseFloat(vod_score) * 10);
        } catch (Throwable ignored) {}
        return 0;
    }

    /** 取类型/年份/地区展示行 */
    public String getMetaLine() {
        // Joins type, year and area with " · ", adding a separator only once something comes
        // before it. Missing parts leave no stray dots, and if all are empty the result is "".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(type_name)) sb.append(type_name);
        if (!TextUtils.isEmpty(vod_year)) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(vod_year);
        }
        if (!TextUtils.isEmpty(vod_area)) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(vod_area);
        }
        return sb.toString();
    }

    public String getMetaGridStr() {
        // Builds up to four labelled lines (director, actors, year, area), each ending in a
        // newline. Empty fields get no line, so the result may be "".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(vod_director)) {
            sb.append("导演：").append(clean(vod_director)).append('\n');
        }
        // When vod_actor_string is empty the fallback returns "", so actor is never null and the
        // length check leaves the line out.
        String actor = TextUtils.isEmpty(vod_actor_string)
                ? getActorFromJsonName() : vod_actor_string;
        if (actor.length() > 0) {
            sb.append("主演：").append(clean(actor)).append('\n');
        }
        if (!TextUtils.isEmpty(vod_year)) sb.append("年份：").append(vod_year).append('\n');
        if (!TextUtils.isEmpty(vod_area)) sb.append("地区：").append(vod_area).append('\n');
        return sb.toString();
    }

    /**
     * Replaces <br>, <br/> and &nbsp; with spaces and trims. Only director and actor text go
     * through it, and s must not be null.
     */
    private String clean(String s) {
        return s.replace("<br>", " ").replace("<br/>", " ").replace("&nbsp;", " ").trim();
    }

    private String getActorFromJsonName() {
        return "";
    }
}
