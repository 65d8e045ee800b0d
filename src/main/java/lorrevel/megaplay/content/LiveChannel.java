/*
 * Extends Channel with what listing and playing a live stream uses: number, category id, stream
 * URL, catch-up depth in days, last-watched time and lock flag.
 */
package lorrevel.megaplay.content;

/**
 * A live stream, stored in the stream table.
 */
public class LiveChannel extends Channel {
    /**
     * The number is kept as a String, exactly as set.
     */
    private String number, categoryId, resource;
    private int archiveDays;
    private long watched;
    private boolean locked;

    public int getArchiveDays() {
        return archiveDays;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getNumber() {
        return number;
    }

    /** The stream URL. */
    public String getStreamUrl() {
        return resource;
    }

    public long getWatched() {
        return watched;
    }

    public boolean hasArchive() {
        // Any positive day count means catch-up is available; 0, the default, and negative values
        // mean it is not.
        return archiveDays > 0;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setArchiveDays(int archiveDays) {
        this.archiveDays = archiveDays;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStreamUrl(String resource) {
        this.resource = resource;
    }

    public void setWatched(long watched) {
        this.watched = watched;
    }

    /**
     * False for every live channel; a subclass can override it to change that.
     */
    public boolean skipsEpgFocus() {
        return false;
    }
}
