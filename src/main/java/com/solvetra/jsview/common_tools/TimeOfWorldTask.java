/*
 * A Runnable that passes a connected flag and a time-changed flag to one of two TimeOfWorld calls,
 * chosen by mode: 0 runs checkOnChange, and any other value runs recheck.
 */
package com.solvetra.jsview.common_tools;

public final class TimeOfWorldTask implements Runnable {
    public final int mode;
    public final boolean connected;
    public final boolean timeChanged;

    public TimeOfWorldTask(boolean connected, boolean timeChanged, int mode) {
        this.mode = mode;
        this.connected = connected;
        this.timeChanged = timeChanged;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TimeOfWorld.checkOnChange(connected, timeChanged);
                return;
            default:
                TimeOfWorld.recheck(connected, timeChanged);
        }
    }
}
