package checks;

import net.lingala.zip4j.util.FileUtils;

import java.io.File;

public final class Preconditions {
    private Preconditions() {
    }

    /** Every part of the numbered split set that the first part belongs to, in order. */
    public static File[] getSplitZipFiles(File firstPart) {
        return FileUtils.getAllSortedNumberedSplitFiles(firstPart);
    }
}
