/*
 * Touch-screen variant of the movie search. The search button, the keyboard search action and term
 * clicks from VodSearch all end in submitTerm, which hides the keyboard, writes the term into the
 * field and calls search. setKeysVisible switches the screen between the search layout and the
 * main menu with sections, and tells the host whether search is active. isSearchVisible reads the
 * search part of the top selector, which that same switch toggles.
 */
package lorrevel.megaplay.snippets;

import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lorrevel.corelib.FontUtils;
import lorrevel.corelib.KeyboardUtils;
import lorrevel.megaplay.MainActivity;
import lorrevel.megatv.R;

public class MobileVodSearch extends VodSearch {
    private final TextView searchText;

    public MobileVodSearch(MainActivity activity, SearchHost host) {
        super(activity, host);
        ((Button)findView(R.id.btnVODSearchMobile)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // searchText is assigned below, but this code runs only on a click, after the
                // constructor has finished.
                String text = searchText.getText().toString();
                submitTerm(text);
            }
        });
        searchText = (EditText)findView(R.id.vodSearchText);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String q = v.getText().toString();
                    submitTerm(q);
                    return true;
                }
                return false;
            }
        });

        int selectedColor = activity.getResources().getColor(R.color.pal_selected);
        searchText.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean isSearchVisible() {
        // Reads the view that setKeysVisible shows in search mode, so it reports whether search
        // mode is on.
        return findView(R.id.vodTopSelectorSearch).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean handleKey(KeyEvent event) {
        return false;
    }

    @Override
    protected void submitTerm(String q) {
        KeyboardUtils.hideKeyboard(activity, searchText);
        // Writing the term back keeps the field in step when the term came from the terms list
        // instead of typing.
        searchText.setText(q);
        search(q);
    }

    @Override
    protected SearchHost.ViewMode getMode() {
        return SearchHost.ViewMode.Narrow;
    }

    @Override
    public void clearInput() {
        // Only the text and the host's results are cleared; the terms list keeps its adapter.
        searchText.setText("");
        searchText.requestFocus();
        host.clearResults();
    }

    @Override
    public void setKeysVisible(boolean visible) {
        // backVisible applies to the views shown in search mode and frontVisible to those shown
        // outside it. For example, visible=true makes the main menu and sections GONE and makes
        // the left panel, selectors and search button VISIBLE.
        int backVisible = visible?View.VISIBLE:View.GONE;
        int frontVisible = visible?View.GONE:View.VISIBLE;

        //main menu

        findView(R.id.vodMainMenuPanel).setVisibility(frontVisible);
        findView(R.id.vodSearchKeys).setVisibility(frontVisible);

        findView(R.id.vodSearchLeftPanel).setVisibility(backVisible);
        findView(R.id.vodTopSelector).setVisibility(backVisible);
        findView(R.id.vodTopSelectorSearch).setVisibility(backVisible);
        findView(R.id.vodTopSelectorSections).setVisibility(frontVisible);

        findView(R.id.btnVODSearchMobile).setVisibility(backVisible);

        host.setSearchActive(visible);
        // The header text is emptied both when entering and when leaving search mode.
        host.setHeaderText("");
    }

    @Override
    public void setupFont() {
        FontUtils.setFont(searchText, "pt-sans/PTSans-Bold.ttf");
    }

    @Override
    public void setInputText(String q) {
        searchText.setText(q);
    }
}
