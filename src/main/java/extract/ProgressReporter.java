package extract;

import io.sentry.android.core.q_2;

import net.lingala.zip4j.tasks.AsyncZipTask;

import java.util.concurrent.ExecutorService;

/** zip4j task parameters: runs on the executor when one is given, else in the caller's thread. */
public class ProgressReporter extends AsyncZipTask.AsyncTaskParameters {
    public final q_2 monitor;

    public ProgressReporter(ExecutorService executor, q_2 monitor) {
        super(executor, executor != null, monitor);
        this.monitor = monitor;
    }
}
