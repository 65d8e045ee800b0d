package lorrevel.megaplay.content;

import java.util.ArrayList;
import java.util.List;

/**
 * A season of a series, with its episodes in the order the server lists them.
 */
public class Season {
    private String id, name, icon, airDate, cast;
    private int number;
    private VodSeries series;
    private final List<Episode> episodes = new ArrayList<>();

    public void a(Episode episode) {
        episodes.add(episode);
    }

    public String getCoverUrl() {
        return icon;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public String f() {
        return id;
    }

    public String getName() {
        return name;
    }

    public VodSeries i() {
        return series;
    }

    public void j(String cast) {
        this.cast = cast;
    }

    public void k(String airDate) {
        this.airDate = airDate;
    }

    public void l(String icon) {
        this.icon = icon;
    }

    public void m(String id) {
        this.id = id;
    }

    public void n(String name) {
        this.name = name;
    }

    public void o(int number) {
        this.number = number;
    }

    public void p(VodSeries series) {
        this.series = series;
    }
}
