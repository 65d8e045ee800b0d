/*
 * Shared logic for the movie search screens. search records the query and clears the host's
 * results and the terms list. In the background it searches movies with the current sort order,
 * narrows them with the first stored term that contains the query, and fetches new suggested
 * terms. When done, it hands the movies to the host and shows the terms. Picking a term calls the
 * subclass's submitTerm, which starts a new search. search reads terms, which stays null until
 * reset or a completed search sets it.
 */
package lorrevel.megaplay.snippets;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import lorrevel.corelib.BackgroundTask;
import lorrevel.corelib.Utils;
import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.TermsAdapter;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.Movie;
import lorrevel.megatv.R;

/**
 * The base class for the search views
 */
public abstract class VodSearch extends BasePanel {
    private static final String TAG = "VodSearch";
    protected final SearchHost host;
    protected final ListView termsList;
    /**
     * Recorded on every call, including one with an empty query.
     */
    private String lastQuery;
    private ContentStore.SortOrder sortOrder;
    protected JSONArray terms;

    public VodSearch(MainActivity activity, SearchHost host) {
        super(activity);
        this.host = host;
        termsList = (ListView)findView(R.id.vodSearchTerms);
    }

    /**
     * There is no single panel view here; hide is overridden to switch the layout instead.
     */
    @Override
    public View getPanel() { return null; }

    @Override
    public abstract boolean isSearchVisible();

    /**
     * Handle keys
     */
    public abstract boolean handleKey(KeyEvent event);

    protected abstract void submitTerm(String q);

    protected abstract SearchHost.ViewMode getMode();

    public ContentStore.SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Repeats the last query, for example after the sort order changes.
     */
    public void researchLast() {
        search(lastQuery);
    }

    public abstract void clearInput();

    public void setSortOrder(ContentStore.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public abstract void setKeysVisible(boolean visible);

    /**
     * The array stored here is the one the next search matches its query against.
     */
    private void showTerms(JSONArray terms) {
        Log.d(TAG, "Found terms: " + terms.length());

        this.terms = terms;
        final TermsAdapter adapter = new TermsAdapter(activity, terms);
        termsList.setAdapter(adapter);
        termsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject o = (JSONObject) adapter.getItem(position);
                String q = o.optString("term");
                // The term goes to the subclass, which updates its input and searches again.
                submitTerm(q);
            }
        });
    }

    public void search(final String query) {
        lastQuery = query;

        host.clearResults();
        // Results and terms are cleared before the empty check, so an empty query still empties
        // the screen.
        termsList.setAdapter(null);

        if (Utils.isEmpty(query)) return;

        setHostSearching(true);

        new BackgroundTask() {
            List<Movie> movies;
            JSONArray termsResult;

            @Override
            public void runInBackground() throws Exception {
                movies = backend.getContentStore().searchVodMovies(query, null, sortOrder);
                // Loops over the terms from the previous search, not the ones fetched below.
                for(int n=0; n<terms.length(); n++) {
                    JSONObject o = terms.getJSONObject(n);
                    String term = o.optString("term");
                    // Case-insensitive substring match. With query "war", a stored term "Star
                    // Wars" matches and its filter is applied to the movies; only the first match
                    // is used.
                    if (term.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
                        movies = backend.getContentStore().applyVodTerms(o, movies,sortOrder);
                        break;
                    }
                }
                // Fetched last, so these terms become both the list shown and the set matched next
                // time.
                termsResult = backend.searchTerms(query);
            }

            @Override
            public void onComplete() {
                // Calls host.setSearching directly, undoing the setHostSearching(true) made before
                // the task.
                host.setSearching(false);
                host.showMovies(getMode(), movies, host.getListOptions());
                showTerms(termsResult);
            }


        }.execute();
    }


    public abstract void setInputText(String q);

    public void reset() {
        terms = new JSONArray();
        clearInput();
        // Resetting always leaves the search keys visible.
        setKeysVisible(true);
    }

    private void setHostSearching(boolean yes) {
        host.setSearching(yes);
    }

    @Override
    public void hide() {
        // Hiding leaves search mode instead of hiding a panel view, since getPanel returns null.
        setKeysVisible(false);
    }

    public void setupFont() {
        //by default do nothing
    }
}
