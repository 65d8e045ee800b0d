package lorrevel.megaplay.content;

/**
 * Something that plays: a live stream (Channel2) or a movie, series or episode (Movie).
 */
public class Channel {
    private String id, name, icon;
    private long added;

    public long a() {
        return added;
    }

    public String getIconUrl() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void e(long added) {
        this.added = added;
    }

    public void f(String icon) {
        this.icon = icon;
    }

    public void g(String id) {
        this.id = id;
    }

    public void h(String name) {
        this.name = name;
    }

    public boolean supportsAudioFilter() {
        return true;
    }
}
