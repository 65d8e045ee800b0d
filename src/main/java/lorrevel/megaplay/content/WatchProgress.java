/*
 * Mutable resume record of a movie or episode, filled through setters: item id and source, series
 * and season ids, and the three times.
 */
package lorrevel.megaplay.content;

/**
 * Where a movie or episode was left: position and duration in milliseconds, when it was watched.
 */
public class WatchProgress {
    private String id, source, seriesId, seasonId;
    /**
     * progress and duration share a unit, so a caller can take progress / duration as the share
     * watched; for example, 30000 of 120000 is a quarter. watched is a point in time, not a
     * length.
     */
    private long progress, duration, watched;

    public long getDuration() {
        return duration;
    }

    public String getId() {
        return id;
    }

    public long getProgress() {
        return progress;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getSource() {
        return source;
    }

    public long getWatched() {
        return watched;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setWatched(long watched) {
        this.watched = watched;
    }
}
