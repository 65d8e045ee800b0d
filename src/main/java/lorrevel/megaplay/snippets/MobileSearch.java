/*
 * Touch-screen variant of the channel search. The search button and the keyboard's search action
 * both read the text field, hide the soft keyboard and run the shared search. The field is tinted
 * with the selected palette color, and hardware keys are not consumed here.
 */
package lorrevel.megaplay.snippets;

import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import lorrevel.corelib.KeyboardUtils;
import lorrevel.megaplay.MainActivity;
import lorrevel.megatv.R;

/**
 * The Small Search View
 * 
 *
 */
public class MobileSearch extends BaseSearch {

	public MobileSearch(final MainActivity activity) {
		super(activity);
		// Registers the channel click handler from BaseSearch on the results grid.
		bindItemClicks();
		Button searchButton = (Button)findView(R.id.btnSearchMobile);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText field = (EditText)findView(R.id.txtSearchMobile);
				String query = field.getText().toString();
				submitSearch(query, field);
			}
			
		});
		EditText field = (EditText)findView(R.id.txtSearchMobile);
		field.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Other editor actions return false, so the keyboard keeps its default handling
	            // for them.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                String q = v.getText().toString();
	                submitSearch(q, v);
	                return true;
	            }
				return false;
			}
			
		});
		
		int selectedColor = activity.getResources().getColor(R.color.pal_selected);
		// SRC_IN replaces the background's colors with the tint while keeping its shape.
		field.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	public void focusResults() {
		setPanelVisible(true);
		// If the last search found nothing, focus goes back to the text field so the user can type
		// again.
		findView(hasResults ? R.id.searchResultsMobile : R.id.txtSearchMobile).requestFocus();
	}
	protected void submitSearch(String q, TextView t) {
		// The keyboard is hidden before searching, even for an empty query, which search then
		// ignores.
		KeyboardUtils.hideKeyboard(activity, t);
		super.search(q);
	}
	@Override
	public View getPanel() { return findView(R.id.searchPanelMobile); }
	@Override
	public boolean handleKey(KeyEvent event) { return false; }
	@Override
	protected View getLoadingView() {
		return findView(R.id.imgSearchLoadingIconMobile);
	}
	@Override
	protected GridView getResultsGrid() {
		return (GridView)findView(R.id.searchResultsMobile);
	}
}
