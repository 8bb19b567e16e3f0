package extract;

import clock.SystemClock;
import io.sentry.android.core.q_2;
import model.ArchiveSource;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.tasks.ExtractAllFilesTask;

/** Extracts every entry of a zip with zip4j's ExtractAllFilesTask. */
public final class ArchiveExtractor {
    public final q_2 progress;
    private final ExtractAllFilesTask task;

    public ArchiveExtractor(ArchiveSource source, char[] password, SystemClock unzipParameters, ProgressReporter reporter) {
        task = new ExtractAllFilesTask(source.toZipModel(), password, unzipParameters, reporter);
        progress = reporter.monitor;
    }

    public void extract(DirectoryTarget target, q_2 monitor) throws ZipException {
        if (monitor != progress) {
            throw new IllegalArgumentException("monitor is not this extractor's");
        }
        // zip4j resets the monitor itself before it starts.
        task.execute(target);
    }
}
