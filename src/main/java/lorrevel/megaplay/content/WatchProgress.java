package lorrevel.megaplay.content;

/**
 * Where a movie or episode was left: position and duration in milliseconds, when it was watched.
 */
public class WatchProgress {
    private String id, source, seriesId, seasonId;
    private long progress, duration, watched;

    public long b() {
        return duration;
    }

    public String c() {
        return id;
    }

    public long e() {
        return progress;
    }

    public String f() {
        return seasonId;
    }

    public String g() {
        return seriesId;
    }

    public String h() {
        return source;
    }

    public long i() {
        return watched;
    }

    public void j(long duration) {
        this.duration = duration;
    }

    public void k(String id) {
        this.id = id;
    }

    public void l(long progress) {
        this.progress = progress;
    }

    public void m(String seasonId) {
        this.seasonId = seasonId;
    }

    public void n(String seriesId) {
        this.seriesId = seriesId;
    }

    public void o(String source) {
        this.source = source;
    }

    public void p(long watched) {
        this.watched = watched;
    }
}
