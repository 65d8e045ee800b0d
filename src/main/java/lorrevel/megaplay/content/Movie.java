/*
 * Holds a VOD title's details and its stream URLs: one URL set by setUrl(path) and an optional URL
 * per VideoFormat in a map. getUrl looks up the requested format and falls back to the single URL
 * when the map's entry is missing or empty, so a title with one stream plays for any format. Title
 * and cover come from the name and icon kept by Channel.
 */
package lorrevel.megaplay.content;

import java.util.HashMap;
import java.util.Map;

import lorrevel.corelib.Utils;
import lorrevel.megaplay.VideoFormat;

/**
 * A movie of the VOD catalogue; VodSeries and Episode extend it. Its source is movies_hd,
 * movies_uhd or series.
 */
public class Movie extends Channel {
    private String originalName, source, releaseDate, director, duration, genre, plot, cast, trailer, path;
    private boolean uhd;
    private long watched;
    /**
     * The rating stays 0 until setRating is called.
     */
    private float rating;
    private VideoFormat format;
    /**
     * Holds one URL per format; setting the same format again replaces the earlier URL.
     */
    private final Map<VideoFormat, String> paths = new HashMap<>();

    /**
     * Another name for the Channel name; there is no separate title field.
     */
    public String getTitle() {
        return getName();
    }

    public String getCoverUrl() {
        return getIconUrl();
    }

    /** The preferred format; its selectable formats are those that can be played. */
    public VideoFormat getFormat() {
        return format;
    }

    /** The stream URL of a format, or of the preferred format when it has none of its own. */
    public String getUrl(VideoFormat format) {
        // Example: after setUrl("a") and setUrl(F, "b"), getUrl(F) returns "b" while any other
        // format returns "a".
        String url = paths.get(format);
        return Utils.isEmpty(url) ? path : url;
    }

    public String getCast() {
        return cast;
    }

    public String getDirector() {
        return director;
    }

    public String getGenre() {
        return genre;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getPlot() {
        return plot;
    }

    public float getRating() {
        return rating;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getSource() {
        return source;
    }

    public long getWatched() {
        return watched;
    }

    public boolean is4K() {
        // Set by set4K alone and independent of the format map.
        return uhd;
    }

    public void set4K(boolean uhd) {
        this.uhd = uhd;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFormat(VideoFormat format) {
        this.format = format;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /** The stream URL of the preferred format. */
    public void setUrl(String path) {
        this.path = path;
    }

    /** The stream URL of one selectable format. */
    public void setUrl(VideoFormat format, String path) {
        paths.put(format, path);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTrailer(String trailer) {
        this.trailer = trailer;
    }

    public void setWatched(long watched) {
        this.watched = watched;
    }
}
