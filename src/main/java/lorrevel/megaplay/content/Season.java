/*
 * Groups one season's episodes under a back link to its VodSeries, with the season's details set
 * through setters.
 */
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
    /**
     * The list is final and created empty; addEpisode appends and keeps duplicates, and
     * getEpisodes returns this same list, so changes made through it show here.
     */
    private final List<Episode> episodes = new ArrayList<>();

    public void addEpisode(Episode episode) {
        episodes.add(episode);
    }

    /**
     * The cover URL is kept in the icon field, which getCoverUrl and setCoverUrl read and write.
     */
    public String getCoverUrl() {
        return icon;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public VodSeries getSeries() {
        return series;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public void setAirDate(String airDate) {
        this.airDate = airDate;
    }

    public void setCoverUrl(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSeries(VodSeries series) {
        this.series = series;
    }
}
