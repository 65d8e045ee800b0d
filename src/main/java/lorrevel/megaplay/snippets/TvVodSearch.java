/*
 * Remote-control variant of the movie search. A KeysView edits the query and its changes are shown
 * upper-cased in the text view. A submit or a picked term goes through submitTerm to the shared
 * search. reset relabels the clear key before the base reset runs. setKeysVisible toggles between
 * the search layout with the keys and the main menu with sections, and reports the mode to the
 * host.
 */
package lorrevel.megaplay.snippets;

import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import lorrevel.corelib.FontUtils;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.views.KeysView;
import lorrevel.megatv.R;

public class TvVodSearch extends VodSearch {

    private final TextView searchText;

    private final KeysView keys;

    public TvVodSearch(MainActivity activity, SearchHost host) {
        super(activity, host);
        searchText = (TextView)findView(R.id.vodSearchText);
        keys = (KeysView)findView(R.id.vodSearchKeys);
        keys.setListener(new KeysView.Listener() {
            @Override
            public void onTextChanged(String text) {
                setInputText(text);
            }

            @Override
            public void onSubmit(String text) {
                // Routing the submit through submitTerm also sets the keys text, the same as the
                // term-list path.
                submitTerm(text);
            }
        });
        int selectedColor = activity.getResources().getColor(R.color.pal_selected);
        searchText.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean isSearchVisible() {
        return findView(R.id.vodTopSelectorSearch).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean handleKey(KeyEvent event) {
        return keys.handleKey(event);
    }

    @Override
    protected void submitTerm(final String q) {
        // When a term is picked from the list, the keys view and display take it, so further
        // editing starts from that term.
        keys.setText(q);
        setInputText(q);
        search(q);
    }

    @Override
    protected SearchHost.ViewMode getMode() {
        return SearchHost.ViewMode.Narrow;
    }

    @Override
    public void reset() {
        // Relabelled before super.reset, which clears the input and shows the keys.
        keys.setClearButtonLabel(getString(R.string.key_clear));
        super.reset();
    }

    @Override
    public void clearInput() {
        // The keys view is emptied and focused and the host results are cleared, while the terms
        // list keeps its adapter.
        keys.setSearch("");
        keys.requestFocus();
        host.clearResults();
    }

    @Override
    public void setKeysVisible(boolean visible) {
        int backVisible = visible?View.VISIBLE:View.GONE;
        int frontVisible = visible?View.GONE:View.VISIBLE;

        //main menu

        findView(R.id.vodMainMenuPanel).setVisibility(frontVisible);
        // Here the on-screen keys are shown in search mode, the opposite of the mobile variant.
        findView(R.id.vodSearchKeys).setVisibility(backVisible);

        findView(R.id.vodSearchLeftPanel).setVisibility(backVisible);
        findView(R.id.vodTopSelector).setVisibility(backVisible);
        findView(R.id.vodTopSelectorSearch).setVisibility(backVisible);
        findView(R.id.vodTopSelectorSections).setVisibility(frontVisible);

        findView(R.id.btnVODSearchMobile).setVisibility(View.GONE);
        findView(R.id.btnVODSearchMobile).setVisibility(frontVisible);

        host.setSearchActive(visible);
        host.setHeaderText("");
    }

    @Override
    public void setupFont() {
        FontUtils.setFont(searchText, "pt-sans/PTSans-Bold.ttf");
    }

    @Override
    public void setInputText(String q) {
        searchText.setText(q.toUpperCase(Locale.US));
    }
}
