/*
 * Wraps one stream URL as a ChannelInfo so the player can be given a URL that was fetched or built
 * elsewhere.
 */
package lorrevel.megaplay;

/**
 * ChannelInfo that returns the URL given at construction, unchanged.
 */
public class UrlChannelInfo implements ChannelInfo {
    String url;

    public UrlChannelInfo(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
