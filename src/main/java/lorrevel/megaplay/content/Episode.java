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

    public Season O() {
        return season;
    }

    public void P(int number) {
        this.number = number;
    }

    public void Q(Season season) {
        this.season = season;
    }
}
