package com.solvetra.jsview.common_tools;

public final class TimeOfWorldTask implements Runnable {
    public final int mode;
    public final boolean firstFlag;
    public final boolean secondFlag;

    public TimeOfWorldTask(boolean z, boolean z2, int i) {
        this.mode = i;
        this.firstFlag = z;
        this.secondFlag = z2;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean secondFlag = this.secondFlag;
        boolean firstFlag = this.firstFlag;
        switch (mode) {
            case 0:
                TimeOfWorld.c(firstFlag, secondFlag);
                return;
            default:
                TimeOfWorld.b(firstFlag, secondFlag);
        }
    }
}
