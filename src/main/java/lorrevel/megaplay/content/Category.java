/*
 * Plain holder for one live category, filled through setters; imageUrl returns whatever setIcon
 * stored, and both flags start as false.
 */
package lorrevel.megaplay.content;

/**
 * A live TV category. An event category holds recorded events (ArchiveChannel).
 */
public class Category {
    /**
     * All three stay null until their setters run, so a half-filled category returns null for its
     * name or icon.
     */
    private String id, name, icon;
    private boolean event, pinned;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String imageUrl() {
        return icon;
    }

    /** Whether this is an event category. */
    public boolean isEvent() {
        return event;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }
}
