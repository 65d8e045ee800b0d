/*
 * Shows the splash panel with the background drawable; the panel view is looked up again on each
 * call.
 */
package lorrevel.megaplay.snippets;

import android.view.View;

import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megatv.R;

public class SplashScreen extends BasePanel {

	public void showSplash() {
		// The background is set before the panel is made visible, so it never appears without it.
		getPanel().setBackgroundResource(R.drawable.background);
		getPanel().setVisibility(View.VISIBLE);
	}

	public SplashScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	public View getPanel() {
		return findView(R.id.splash);
	}

}
