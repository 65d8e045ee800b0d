/*
 * Shared logic for the live-channel search panels. Subclasses supply the panel, the results grid,
 * the loading icon and key handling. search runs the backend query off the main thread and fills
 * the grid. A successful search records in hasResults whether anything was found, and the
 * subclasses' focusResults uses it to choose between the grid and the input. Subclasses call
 * bindItemClicks in their constructor, so that picking a channel opens it and hides the panel.
 */
package lorrevel.megaplay.snippets;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import lorrevel.corelib.ResultTask;
import lorrevel.corelib.Utils;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.StreamListAdapter;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megatv.R;

/**
 * The base class for the search views
 *
 */
public abstract class BaseSearch extends BasePanel {
	/**
	 * Written only when a search succeeds; a failed search leaves the previous value.
	 */
	protected boolean hasResults = false;

	public BaseSearch(MainActivity activity) {
		super(activity);
	}

	/**
	 * Bind the click on the TV channels
	 */
	protected void bindItemClicks() {
		getResultsGrid().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items come from the StreamListAdapter set in search, so each one is a
				// LiveChannel.
				LiveChannel ch = (LiveChannel)parent.getItemAtPosition(position);
				activity.openChannel(ch);
				hide();
			}
		});		
	}
	
	/**
	 * Handle keys 
	 */
	public abstract boolean handleKey(KeyEvent event);
	
	/**
	 * Obtain the loading indicator
	 */
	protected abstract View getLoadingView();

	/**
	 * Obtain the result Grid (TV o Small)
	 */
	protected abstract GridView getResultsGrid();
	
	/**
	 * Show the panel and focus the results, or the search input when there are none
	 */
	public abstract void focusResults();
	
	
	protected void search(final String query) {
		// An empty query is neither saved nor sent, and the grid keeps its previous results.
		if (Utils.isEmpty(query)) return;

		// The query is saved before the request, so it is kept even if the backend call fails.
		activity.saveSearchQuery(query);

		showLoading(true);
		new ResultTask<List<LiveChannel>>() {
			@Override
			public List<LiveChannel> runInBackground() throws Exception {
				return activity.getBackend().searchChannels(query);
			}

			@Override
			public void onSuccess(List<LiveChannel> result) {
				StreamListAdapter adapter = new StreamListAdapter(activity, result, R.layout.stream_item_reversed, R.layout.stream_item_event_reversed);
				getResultsGrid().setAdapter(adapter);
				// An empty list still replaces the old adapter, so old results disappear and
				// hasResults becomes false.
				hasResults = result.size()>0;
				showLoading(false);				
			}

			@Override
			public void onError(Exception e) {
				showLoading(false);
				activity.logError(e);
				ModalDialogs.showMessage(activity, e.getMessage());
			}
		}.execute();		
	}
	
	private void showLoading(boolean show) {
		// INVISIBLE rather than GONE keeps the icon's layout space, so nothing shifts while
		// loading.
		getLoadingView().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void hide() {
		setPanelVisible(false);
	}
	
	protected void setPanelVisible(boolean visible) {
		getPanel().setVisibility(visible?View.VISIBLE:View.GONE);
	}

}
