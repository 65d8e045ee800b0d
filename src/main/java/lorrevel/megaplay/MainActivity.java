package lorrevel.megaplay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import lorrevel.megaplay.snippets.SplashScreen;
import lorrevel.megatv.R;

public class MainActivity extends Activity {
	public static MainActivity instance;

	private SplashScreen splash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main);
		splash = new SplashScreen(this);
		splash.showSplash();
		showBootStatus(getString(R.string.boot_starting));
	}

	/** Shows a line of boot progress under the splash; callable from any thread. */
	public static void showBootStatus(final String status) {
		final MainActivity activity = instance;
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) activity.findViewById(R.id.txtBootStatus)).setText(status);
			}
		});
	}
}
