/*
 * Repeatedly sends a channel update to the backend on a background task, using delays posted to
 * the owning BrowseScreen. start bumps an instance counter and begins a chain that reschedules
 * itself. stop, or a later start, ends older chains at their next tick. Both the delays and
 * whether anything is sent depend on the static values set by initDelays.
 */
package lorrevel.megaplay;

import android.util.Log;

import lorrevel.corelib.BackgroundTask;
import lorrevel.megaplay.content.LiveChannel;

public class PostUpdateScheduler {

    private static final String TAG = "PostUpdateScheduler";

    private boolean running = false;

    private final BrowseScreen owner;
    private long instanceCounter = 0;

    private static boolean initialized = false;
    private static long delayBase = 0;
    private static long delayRange = 0;

    public PostUpdateScheduler(BrowseScreen owner) {
        this.owner = owner;
    }

    public static void initDelays(long delayBase, long delayRange) {
        PostUpdateScheduler.delayBase = delayBase;
        PostUpdateScheduler.delayRange = delayRange;
        PostUpdateScheduler.initialized = true;
        Log.d(TAG, String.format("Initialized with delayBase:%d delayRange:%d", delayBase, delayRange));
    }

    private void schedulePostUpdate(final LiveChannel channel) {
        final long instance = instanceCounter;
        // Before initDelays runs, the chain ticks every 5000 ms without sending. After that, the
        // delay is delayBase plus a random share of delayRange; for example, 30000 + 0.5 × 10000 =
        // 35000 ms.
        long delay = 5000;
        if (initialized)
            delay = PostUpdateScheduler.delayBase + (long)(Math.random() * PostUpdateScheduler.delayRange);

        Log.d(TAG, "postUpdate after " + delay + "[ms]");
        owner.postDelayed(new Runnable() {
            @Override
            public void run() {
                // only the most recently started instance keeps rescheduling itself
                if (running && instance == instanceCounter) {
                    if (initialized)
                        saveInBackground(channel);
                    schedulePostUpdate(channel);
                } else {
                    Log.d(TAG, String.format("Abort run. Running:%s thisInstance:%d runningInstance:%d", running ? "true" : "false", instance, instanceCounter));
                }
            }
        }, delay);
    }

    private void saveInBackground(final LiveChannel channel) {
        new BackgroundTask() {
            @Override
            public void runInBackground() throws Exception {
                owner.getBackend().sendUpdate(channel);
            }
        }.execute();
    }

    public void start(LiveChannel channel) {
        running = true;
        // Incrementing the counter invalidates any chain already posted, so calling start twice
        // leaves only one chain running.
        instanceCounter++;
        Log.d(TAG, "Started as instance " + instanceCounter);
        schedulePostUpdate(channel);
    }

    public void stop() {
        running = false;
        Log.d(TAG, "stopped");
    }
}
