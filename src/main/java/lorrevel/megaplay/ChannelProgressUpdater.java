/*
 * EPG callback that fills one list row's title and progress bar with the channel's current
 * program. It then posts another loadEpg with itself as the callback. The row keeps refreshing for
 * as long as its view stays attached and still carries this updater's id.
 */
package lorrevel.megaplay;

import android.widget.ProgressBar;
import android.widget.TextView;

import lorrevel.corelib.ResultCallback;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.EpgEntry;

public class ChannelProgressUpdater extends ResultCallback<EpgCache> {
	
	Backend backend;
	LiveChannel stream;
	TextView titleView;
	ProgressBar progressBar;
	private long id;
	private static long nextId = 0;
	
	
	public ChannelProgressUpdater(Backend backend, LiveChannel stream, TextView titleView, ProgressBar progressBar) {
		this.backend = backend;
		this.stream = stream;
		this.titleView = titleView;
		this.progressBar = progressBar;
		// The shared counter gives each updater a distinct id. Tagging the title view with it lets
		// onResult tell whether a newer updater has taken over the view.
		this.id = nextId++;
		titleView.setTag(id);
	}
	
	@Override
	public void onResult(EpgCache result) {
		// A detached view ends the refresh chain, since no further load is posted.
		if (titleView.getParent() == null) return;
		// the view may have been recycled for another updater
		if ((Long)titleView.getTag() != id) return;
		EpgEntry currentProgram = null;
		try {
			currentProgram = backend.getCurrentProgram(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (currentProgram == null) {
			titleView.setText("");
			progressBar.setProgress(0);
		} else {
			titleView.setText(currentProgram.getTitle());
			long duration = currentProgram.getStopTime() - currentProgram.getStartTime();
			long gone = System.currentTimeMillis() - currentProgram.getStartTime();
			if (gone < 0) gone = 0;
			// Scales elapsed time to 0..1000. For example, a 3,600,000 ms program that is 900,000
			// ms in gives 0.25 × 1000 = 250.
			int progress = (int) (gone / (float) duration * PROGRESS_MAX);
			progressBar.setMax(PROGRESS_MAX);
			progressBar.setProgress(progress);
		}
		final int interval = refreshInterval;
		// The delay falls between one and two intervals, 10,000 to 20,000 ms, which spreads the
		// reloads of different rows over time.
		final int delay = interval + (int)(interval * Math.random());
		titleView.postDelayed(new Runnable() {
			@Override public void run() {
				backend.loadEpg(stream, ChannelProgressUpdater.this);
			}
		}, delay);
	}
	
	private static final int PROGRESS_MAX = 1000;
	
	private static int refreshInterval = 10*1000;


}
