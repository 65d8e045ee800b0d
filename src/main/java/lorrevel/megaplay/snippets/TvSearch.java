/*
 * Remote-control variant of the channel search, where text comes from an on-screen KeysView
 * instead of a keyboard. Each change in the keys is mirrored upper-cased into the display field. A
 * submit runs the shared search with the text as the keys report it, and key events are handed to
 * the keys view.
 */
package lorrevel.megaplay.snippets;

import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Locale;

import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.views.KeysView;
import lorrevel.megatv.R;

/**
 * The Big Search View
 * 
 *
 */
public class TvSearch extends BaseSearch {
	
	private final TextView searchText;
	private final KeysView keys;

	public TvSearch(MainActivity activity) {
		super(activity);
		searchText = (TextView)findView(R.id.txtSearchTV);
		keys = (KeysView)findView(R.id.keysSearchTV);
		keys.setListener(new KeysView.Listener() {
			@Override
			public void onTextChanged(String text) {
				setSearchText(text);
			}

			@Override
			public void onSubmit(String text) {
				// The query is passed as the keys report it, not upper-cased; only the display is
				// upper-case.
				search(text);
			}
		});
		int selectedColor = activity.getResources().getColor(R.color.pal_selected);
		searchText.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

		bindItemClicks();
		// Starts the display empty rather than showing whatever text the layout had.
		setSearchText("");
	}

	@Override
	public void focusResults() {
		setPanelVisible(true);
		// If the last search found nothing, focus goes to the on-screen keys.
		findView(hasResults ? R.id.searchResultsTV : R.id.keysSearchTV).requestFocus();
	}
	
	private void setSearchText(String text) {
		searchText.setText(text.toUpperCase(Locale.US));
	}

	@Override
	public View getPanel() {
		return findView(R.id.searchPanelTV);
	}
	@Override
	public boolean handleKey(KeyEvent event) {
		// Returns whatever the keys view reports, so keys it does not handle can reach the caller.
		return keys.handleKey(event);
	}
	@Override
	protected View getLoadingView() {
		return findView(R.id.imgSearchLoadingIconTV);
	}
	@Override
	protected GridView getResultsGrid() {
		return (GridView)findView(R.id.searchResultsTV);
	}

}
