package lorrevel.megaplay;

/**
 * UrlProvider that returns the URL given at construction, unchanged.
 */
public class SimpleCategory implements UrlProvider {
    String url;

    public SimpleCategory(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
