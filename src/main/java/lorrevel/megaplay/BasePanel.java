/*
 * Gives a section of the screen access to the activity's views, its strings and its Backend. The
 * Backend is taken once at construction, so the activity must already have one. Whether the panel
 * is showing is read from whichever view the subclass exposes as its root, and hide and close only
 * set that view to GONE.
 */
package lorrevel.megaplay;

import android.view.View;

/**
 * A part of the main screen whose views sit in the activity's layout.
 */
public class BasePanel {
	public final MainActivity activity;
	protected final Backend backend;

	public BasePanel(MainActivity activity) {
		this.activity = activity;
		this.backend = activity.getBackend();
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		// Unchecked cast: asking for the wrong view type fails with ClassCastException where the
		// result is assigned, not here.
		return (T) activity.findViewById(id);
	}

	public String getString(int resId) {
		return activity.getString(resId);
	}

	/** The panel's root; subclasses override whichever of the three accessors names it. */
	public View getPanel() {
		// If none of the three is overridden, the chain ends in null, so isShowing returns false
		// and hide does nothing.
		return getRootView();
	}

	public View getRootView() {
		return getPanelView();
	}

	public View getPanelView() {
		return null;
	}

	public boolean isShowing() {
		View panel = getPanel();
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		View panel = getPanel();
		if (panel != null)
			panel.setVisibility(View.GONE);
	}

	public void close() {
		hide();
	}

	public boolean isSearchVisible() {
		return false;
	}
}
