/*
 * Base of every playable item: an id, a name, an icon URL and an added time, each stored and
 * returned as given.
 */
package lorrevel.megaplay.content;

/**
 * Something that plays: a live stream (LiveChannel) or a movie, series or episode (Movie).
 */
public class Channel {
    private String id, name, icon;
    private long added;

    public long getAdded() {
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

    public void setAdded(long added) {
        this.added = added;
    }

    public void setIconUrl(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True here for every channel; a subclass can override it to report that the audio filter does
     * not apply.
     */
    public boolean supportsAudioFilter() {
        return true;
    }
}
