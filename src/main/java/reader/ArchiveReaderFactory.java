package reader;

import model.ArchiveSource;
import model.ReadOptions;

import net.lingala.zip4j.headers.HeaderReader;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a zip's headers through zip4j's HeaderReader. */
public final class ArchiveReaderFactory {
    public final int kind;

    public ArchiveReaderFactory(int kind) {
        this.kind = kind;
    }

    public ArchiveSource readHeaders(RandomAccessFile raf, ReadOptions options) throws IOException {
        return new ArchiveSource(new HeaderReader().readAllHeaders(raf, options));
    }
}
