/*
 * Timer task that, when run, calls the owner's handleLoadTimeout with its stored canWait flag and
 * true.
 */
package com.alravo.core.p2p;

import java.util.TimerTask;

public final class DelayedCheckTask extends TimerTask {
    public final boolean canWait;
    public final Synthesizer owner;

    public DelayedCheckTask(Synthesizer owner, boolean canWait) {
        this.owner = owner;
        this.canWait = canWait;
    }

    @Override
    public void run() {
        this.owner.handleLoadTimeout(this.canWait, true);
    }
}
