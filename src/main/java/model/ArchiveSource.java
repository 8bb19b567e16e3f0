package model;

import net.lingala.zip4j.model.ZipModel;

import java.io.File;

/** The zip's headers as zip4j reads them, plus the file they came from. */
public final class ArchiveSource {
    public final ZipModel model;
    public File zipFile;

    public ArchiveSource() {
        this(new ZipModel());
    }

    public ArchiveSource(ZipModel model) {
        this.model = model;
    }

    public ZipModel toZipModel() {
        model.setZipFile(zipFile);
        return model;
    }
}
