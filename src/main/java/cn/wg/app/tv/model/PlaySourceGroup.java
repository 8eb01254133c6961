/*
 * Pairs a source name with its episodes, a list that starts empty rather than null.
 */
package cn.wg.app.tv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 剧集源组：源名 + 该源下所有可播集
 */
public class PlaySourceGroup {
    public String sourceName;
    public List<EpisodeInfo> episodes = new ArrayList<>();
}
