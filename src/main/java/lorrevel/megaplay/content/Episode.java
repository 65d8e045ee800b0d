/*
 * Adds to Movie an episode number and a link to its Season, through which the series is reached.
 */
package lorrevel.megaplay.content;

/**
 * An episode of a season; missing details are taken from the series.
 */
public class Episode extends Movie {
    private int number;
    private Season season;

    public int getNumber() {
        return number;
    }

    public Season getSeason() {
        return season;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSeason(Season season) {
        this.season = season;
    }
}
