/*
 * Plain holder for one live channel read from the channel list: display name, stream address and
 * group label.
 */
package cn.wg.app.tv.model;

/**
 * 直播频道：名称 + 播放地址 + 所属分组
 */
public class LiveChannel {
    public String name;
    public String url;
    public String group;

    public LiveChannel(String name, String url, String group) {
        this.name = name;
        this.url = url;
        this.group = group;
    }
}
