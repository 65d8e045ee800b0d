/*
 * Holder that pairs a VOD category with its movie list and a sort order. The fields are
 * package-visible and are also set through the setters. getMovies returns the stored list itself
 * rather than a copy, so changes made through it show up in the row.
 */
package lorrevel.megaplay;

import java.util.List;

import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.Movie;
import lorrevel.megaplay.content.VodCategory;

public class VodRow {


    VodCategory category;
    List<Movie> movies;
    ContentStore.SortOrder sortOrder;

    public VodCategory getCategory() {
        return category;
    }

    public ContentStore.SortOrder getSortOrder() {
        return sortOrder;
    }

    public List<Movie> getMovies() {
        return movies;
    }

    public void setCategory(VodCategory category) {
        this.category = category;
    }

    public void setSortOrder(ContentStore.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setMovies(List<Movie> movies) {
        this.movies = movies;
    }
}
