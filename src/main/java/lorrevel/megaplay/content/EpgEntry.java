/*
 * Mutable record of one guide programme, filled through setters: its start and stop times, texts,
 * owning live channel and two flags.
 */
package lorrevel.megaplay.content;

/**
 * One programme of a channel's guide; times in milliseconds.
 */
public class EpgEntry {
    private long start, stop, currentTime;
    private String title, description;
    private LiveChannel channel;
    private boolean current, archived;

    public long getStartTime() {
        return start;
    }

    public long getStopTime() {
        return stop;
    }


    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public LiveChannel getChannel() {
        return channel;
    }

    /**
     * Returns the flag given to setCurrent; it is not worked out from the start and stop times
     * here.
     */
    public boolean isCurrent() {
        return current;
    }

    /** An archived programme can be played as catch-up. */
    public boolean isPlayable() {
        return archived;
    }

    public void setStartTime(long start) {
        this.start = start;
    }

    public void setStopTime(long stop) {
        this.stop = stop;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Links the programme back to its live channel, through which the channel's stream URL can be
     * reached.
     */
    public void setChannel(LiveChannel channel) {
        this.channel = channel;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    /**
     * Backs isPlayable; the setter and the getter use different names for the same flag.
     */
    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
