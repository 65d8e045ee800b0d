/*
 * Fixed favourite entry holding an item id, its source and the time it was added, all set once by
 * the constructor.
 */
package lorrevel.megaplay.content;

/**
 * A favourite of the account: a live channel, or a movie or series with its source.
 */
public class FavoriteItem {
    private final String id, source;
    private final long added;

    public FavoriteItem(String id, String source, long added) {
        this.id = id;
        this.source = source;
        this.added = added;
    }

    public long getAdded() {
        return added;
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }
}
