package io.sentry.android.core;

import net.lingala.zip4j.progress.ProgressMonitor;

/** zip4j's progress monitor with the counters mirrored: a = total work, b = work completed. */
public class q_2 extends ProgressMonitor {
    public long a;
    public long b;

    @Override
    public void setTotalWork(long totalWork) {
        super.setTotalWork(totalWork);
        a = totalWork;
    }

    @Override
    public void updateWorkCompleted(long workCompleted) {
        super.updateWorkCompleted(workCompleted);
        b = getWorkCompleted();
    }

    @Override
    public void fullReset() {
        super.fullReset();
        a = 0L;
        b = 0L;
    }
}
