/*
 * Lets a VOD search drive its screen: the search pushes results with a view mode and order, a busy
 * flag, header text and whether it is open, and reads back the screen's sort order.
 */
package lorrevel.megaplay.snippets;

import java.util.List;

import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.Movie;

/**
 * The screen that a VOD search runs in: it lists the movies found, shows that a search runs,
 * and gives its header and its list of movies to the search while the search is open.
 */
public interface SearchHost {
    /** Narrow: movies beside the search's keys and terms; Wide: movies over the whole width. */
    enum ViewMode { Narrow, Wide }

    /** Lists movies in the given order. */
    void showMovies(ViewMode mode, List<Movie> movies, ContentStore.SortOrder order);

    /** The order in which the screen lists movies. */
    ContentStore.SortOrder getListOptions();

    void setSearching(boolean searching);

    /** The search opens (true) or closes, back to the screen's main menu. */
    void setSearchActive(boolean active);

    void setHeaderText(String text);

    void clearResults();
}
