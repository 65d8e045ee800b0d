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
    private float rating;
    private VideoFormat format;
    private final Map<VideoFormat, String> paths = new HashMap<>();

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
        String url = paths.get(format);
        return Utils.isEmpty(url) ? path : url;
    }

    public String j() {
        return cast;
    }

    public String k() {
        return director;
    }

    public String n() {
        return genre;
    }

    public String o() {
        return originalName;
    }

    public String p() {
        return plot;
    }

    public float q() {
        return rating;
    }

    public String r() {
        return releaseDate;
    }

    public String u() {
        return source;
    }

    public long w() {
        return watched;
    }

    public boolean is4K() {
        return uhd;
    }

    public void y(boolean uhd) {
        this.uhd = uhd;
    }

    public void z(String cast) {
        this.cast = cast;
    }

    public void A(String director) {
        this.director = director;
    }

    public void B(String duration) {
        this.duration = duration;
    }

    public void C(VideoFormat format) {
        this.format = format;
    }

    public void D(String genre) {
        this.genre = genre;
    }

    public void E(String originalName) {
        this.originalName = originalName;
    }

    public void F(String plot) {
        this.plot = plot;
    }

    public void G(float rating) {
        this.rating = rating;
    }

    public void H(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /** The stream URL of the preferred format. */
    public void I(String path) {
        this.path = path;
    }

    /** The stream URL of one selectable format. */
    public void J(VideoFormat format, String path) {
        paths.put(format, path);
    }

    public void K(String source) {
        this.source = source;
    }

    public void L(String trailer) {
        this.trailer = trailer;
    }

    public void M(long watched) {
        this.watched = watched;
    }
}
