package lorrevel.megaplay.content;

import java.util.ArrayList;
import java.util.List;

/**
 * A series: aired dates as yyyyMMdd numbers, and its seasons once the details are loaded.
 */
public class VodSeries extends Movie {
    private int airedFirst, airedLast;
    private final List<Season> seasons = new ArrayList<>();

    public void N(Season season) {
        seasons.add(season);
    }

    public int O() {
        return airedFirst;
    }

    public int P() {
        return airedLast;
    }

    public List<Season> R() {
        return seasons;
    }

    public void S(int airedFirst) {
        this.airedFirst = airedFirst;
    }

    public void T(int airedLast) {
        this.airedLast = airedLast;
    }
}
