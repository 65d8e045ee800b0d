/*
 * Extends Movie with first and last air dates and a final list of seasons, which addSeason appends
 * to and getSeasons returns as is.
 */
package lorrevel.megaplay.content;

import java.util.ArrayList;
import java.util.List;

/**
 * A series: aired dates as yyyyMMdd numbers, and its seasons once the details are loaded.
 */
public class VodSeries extends Movie {
    /**
     * Both are 0 until set, since int fields start at zero.
     */
    private int airedFirst, airedLast;
    private final List<Season> seasons = new ArrayList<>();

    public void addSeason(Season season) {
        seasons.add(season);
    }

    public int getAiredFirst() {
        return airedFirst;
    }

    public int getAiredLast() {
        return airedLast;
    }

    public List<Season> getSeasons() {
        return seasons;
    }

    public void setAiredFirst(int airedFirst) {
        this.airedFirst = airedFirst;
    }

    public void setAiredLast(int airedLast) {
        this.airedLast = airedLast;
    }
}
