package extract;

import model.ReadOptions;

import net.lingala.zip4j.tasks.ExtractAllFilesTask;

/** The output directory of an extract-all task. */
public class DirectoryTarget extends ExtractAllFilesTask.ExtractAllFilesTaskParameters {
    public DirectoryTarget(String outputPath, ReadOptions options) {
        super(outputPath, options);
    }
}
