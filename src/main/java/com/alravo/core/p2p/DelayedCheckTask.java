package com.alravo.core.p2p;

import java.util.TimerTask;

public final class DelayedCheckTask extends TimerTask {
    public final boolean force;
    public final Synthesizer owner;

    public DelayedCheckTask(Synthesizer owner, boolean force) {
        this.owner = owner;
        this.force = force;
    }

    @Override
    public void run() {
        this.owner.handleLoadTimeout(this.force, true);
    }
}
