package splitfile;

import net.lingala.zip4j.io.inputstream.NumberedSplitRandomAccessFile;

import java.io.File;
import java.io.IOException;

/** A numbered split zip (.zip.001, .zip.002, ...) read as one file, by zip4j. */
public final class SplitFileAccess extends NumberedSplitRandomAccessFile {
    public final File[] splitFiles;

    public SplitFileAccess(File firstPart, File[] splitFiles) throws IOException {
        super(firstPart, "r", splitFiles);
        this.splitFiles = splitFiles;
    }

    /** Opens part index: the last part through zip4j's own call, any other by seeking to its start. */
    public void openSplitFile(int index) throws IOException {
        if (index == splitFiles.length - 1) {
            openLastSplitFileForReading();
        } else {
            seek(index * splitFiles[0].length());
        }
    }
}
