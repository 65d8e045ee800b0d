package lorrevel.megaplay;

/**
 * ChannelInfo that returns the URL given at construction, unchanged.
 */
public class SimpleCategory implements ChannelInfo {
    String url;

    public SimpleCategory(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
