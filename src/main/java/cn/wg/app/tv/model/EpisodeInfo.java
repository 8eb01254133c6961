/*
 * Holds one episode's name and play URL, both passed to the constructor.
 */
package cn.wg.app.tv.model;

/**
 * 单集：名称 + 播放地址
 */
public class EpisodeInfo {
    public String name;
    public String url;

    public EpisodeInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
