/*
 * Polls the backend for event updates on a timer that reschedules itself through the host. start
 * raises an instance counter and schedules the first run. Each run checks that the updater is
 * still running and is still the same instance, fetches in the background once initialize has been
 * called, and schedules the next run. stop only clears the flag, so a pending run ends at that
 * check. The hash returned by each fetch is passed to the next one.
 */
package lorrevel.megaplay;

import android.util.Log;

import lorrevel.corelib.BackgroundTask;

public class EventsUpdater {

	private static final String TAG = "EventsUpdater";
	
	private static boolean initialized = false;
	private static long delayBase; 
	private static long delayRange;

	private final BrowseScreen host;
	private String hash;
	
	private boolean running = false;
	private long instance = 0;
	
	public EventsUpdater(BrowseScreen host) {
		this.host = host;
		this.hash = "";
	}

	/**
	 * Static, so the delay window applies to every updater. Until it is called, runs are spaced
	 * 5000 ms apart and fetch nothing.
	 */
	public static void initialize(long delayBase, long delayRange) {
		EventsUpdater.delayBase = delayBase;
		EventsUpdater.delayRange = delayRange;
		initialized = true;
		Log.d(TAG, String.format("EventsUpdater initialized with delayBase:%d delayRange:%d", delayBase, delayRange));
	}

	private void scheduleUpdate() {
		final long startInstance = instance;
		long delay = 5000; 
		if (initialized) {
			// The delay is drawn uniformly between delayBase and delayBase plus delayRange; with
			// 60000 and 30000 it falls between 60 and 90 seconds.
			delay = delayBase + (long) (delayRange*Math.random());
		}

		Log.d(TAG, "postUpdate after "+delay+"[ms]");
		host.postDelayed(new Runnable() {
			public void run() {
				// Calling start again while a run is pending raises instance, so the older chain
				// stops here and only the newest one goes on rescheduling.
				if (!running || (startInstance!=instance)) {
					Log.d(TAG, String.format("Abort run. Running:%s thisInstance:%d runningInstance:%d", running?"true":"false", startInstance, instance));
					return;
				};
				
				if (initialized)
					fetchUpdate();
				scheduleUpdate();
			}
		}, delay);
	}
	
	private void fetchUpdate() {
		Log.d(TAG, "update");
		
		new BackgroundTask() {
            @Override
            public void runInBackground() throws Exception {
            	Log.d(TAG, "update with hash " + hash);
            	// Each reply replaces the hash; the first request sends the empty string set in
            	// the constructor.
            	hash = host.getBackend().updateEvents(hash);
            	Log.d(TAG, "new hash " + hash);
            }
        }.execute();
	}

	public void start() {
		running = true;
		instance++;
		Log.d(TAG, "Started as instance " + instance);
		scheduleUpdate();
	}
	
	public void stop() {
		running = false;
		Log.d(TAG, "stopped");
	}

}
