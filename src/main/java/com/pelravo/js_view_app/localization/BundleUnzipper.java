/*
 * Extracts localization bundles to disk. unpackDat opens a password-protected archive with zip4j,
 * including numbered .zip.001 split sets. It reads the central headers into a ZipModel and runs
 * ExtractAllFilesTask into a target directory. extractZipEntries streams a plain ZipInputStream
 * into a directory and passes any extracted dist.dat back to unpackDat, which unpacks it again
 * into a sibling dist folder. unpackDat rethrows through sneakyThrow, so checked zip4j and IO
 * errors reach the caller without a throws clause.
 */
package com.pelravo.js_view_app.localization;

import android.util.Log;

import com.pelravo.js_view_app.JSViewApp;
import app.jsview.internal.JsViewHelpers;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.headers.HeaderReader;
import net.lingala.zip4j.io.inputstream.NumberedSplitRandomAccessFile;
import net.lingala.zip4j.model.UnzipParameters;
import net.lingala.zip4j.model.Zip4jConfig;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.tasks.AsyncZipTask;
import net.lingala.zip4j.tasks.ExtractAllFilesTask;
import net.lingala.zip4j.util.FileUtils;
import net.lingala.zip4j.util.InternalZipConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * DAT/ZIP 解压。
 */
public abstract class BundleUnzipper {
    /**
     * Fails with ZipException in several cases: toDir is null or blank, names an existing
     * non-directory, or cannot be created; the headers cannot be read; or extraction throws.
     */
    public static void unpackDat(File zipFile, String toDir) {
        try {
            String localizationKey ="localization-key.example";
            // A config value under localizationKey replaces the default password. It is cast to
            // String, so a value of another type fails here and is rethrown like any other error.
            Object key = JSViewApp.getInstance().getConfig("localizationKey");
            if(key != null){
                localizationKey=(String)key;
            }


            Log.i("JsLocalization", "unzipDat " + zipFile.getName() + " -> " + toDir);

            ProgressMonitor progressState = new ProgressMonitor();
            char[] password = localizationKey.toCharArray();
            UnzipParameters unzipParameters = new UnzipParameters();
            // The output directory is checked and created before the archive is opened, so a bad
            // path fails without reading any headers.
            if (!(toDir != null && toDir.trim().length() > 0)) {
                throw new ZipException("output path is null or invalid");
            }
            File outputDir = new File(toDir);
            if (outputDir.exists()) {
                if (!outputDir.isDirectory()) {
                    throw new ZipException("output directory is not valid");
                }
            } else if (!outputDir.mkdirs()) {
                throw new ZipException("Cannot create output directories");
            }

            ZipModel source;
            // If the input file does not exist, the model only records the file and no headers are
            // read.
            if (!zipFile.exists()) {
                source = new ZipModel();
                source.setZipFile(zipFile);
            } else {
                if (!zipFile.canRead()) {
                    throw new ZipException("no read access for the input zip file");
                }
                try {
                    RandomAccessFile raf;
                    // For a split set such as bundle.zip.001, all numbered parts are gathered in
                    // sorted order. The last part is opened first, because the zip central
                    // directory the header reader needs sits at the end of the set.
                    if (zipFile.getName().endsWith(".zip.001")) {
                        File[] splitFiles = FileUtils.getAllSortedNumberedSplitFiles(zipFile);
                        NumberedSplitRandomAccessFile splitAccess = new NumberedSplitRandomAccessFile(zipFile, "r", splitFiles);
                        raf = splitAccess;
                        splitAccess.openLastSplitFileForReading();
                    } else {
                        raf = new RandomAccessFile(zipFile, "r");
                    }
                    try {
                        source = new HeaderReader().readAllHeaders(raf, new Zip4jConfig(null, InternalZipConstants.BUFF_SIZE, true));
                        source.setZipFile(zipFile);
                    } catch (Throwable e) {
                        try {
                            raf.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                        throw e;
                    }
                    raf.close();
                } catch (ZipException e) {
                    throw e;
                } catch (IOException e) {
                    throw new ZipException(e);
                }
            }

            // No executor is given and runInThread is false, so execute below runs on the calling
            // thread and returns only after every entry is written.
            ExtractAllFilesTask extractor = new ExtractAllFilesTask(
                    source,
                    password,
                    unzipParameters,
                    new AsyncZipTask.AsyncTaskParameters(null, false, progressState)
            );

            ExtractAllFilesTask.ExtractAllFilesTaskParameters target =
                    new ExtractAllFilesTask.ExtractAllFilesTaskParameters(toDir, new Zip4jConfig(null, InternalZipConstants.BUFF_SIZE, true));

            // Resets the progress monitor before the task reports into it.
            progressState.fullReset();

            try {
                extractor.execute(target);
            } catch (ZipException e) {
                throw e;
            } catch (Exception e) {
                throw new ZipException(e);
            }

            Log.i("JsLocalization", "unzipDat done");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * Entries are processed in stream order. An entry that escapes dir stops the loop with
     * IOException, and files already written stay on disk.
     */
    public static void extractZipEntries(File dir, ZipInputStream zis) throws IOException {
        // One buffer is shared by all entries and also sizes the buffered output stream.
        byte[] buf = new byte[16384];
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File entryfile = new File(dir, entry.getName());
            // 拒绝指向目标目录之外的条目
            String basePath = dir.getCanonicalPath();
            String entryPath = entryfile.getCanonicalPath();
            // Example: with dir /a/b, the entry ../c resolves to /a/c and is rejected. The
            // separator suffix also stops a sibling path such as /a/bc from passing as inside
            // /a/b.
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                throw new IOException("zip entry outside target dir: " + entry.getName());
            }
            if (entry.isDirectory()) {
                entryfile.mkdirs();
            } else {
                File parent = entryfile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream fileOut = JsViewHelpers.wrapWriteStream(new FileOutputStream(entryfile), entryfile);
                BufferedOutputStream fos = new BufferedOutputStream(fileOut, buf.length);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, not the end of the stream,
                    // so each file gets only its own bytes.
                    while ((len = zis.read(buf)) >= 0) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // Syncs the file descriptor so the bytes reach storage before the stream is
                    // closed.
                    fileOut.getFD().sync();
                } finally {
                    fos.close();
                }

                // 解出的 dist.dat 再解包到同级 dist 目录
                if ("dist.dat".equals(entryfile.getName()) ) {
                    // Example: the entry x/dist.dat is unpacked into x/dist and the .dat file is
                    // then deleted. Any unpackDat failure propagates out of this loop.
                    unpackDat(entryfile, new File(entryfile.getParentFile(), "dist").getPath());
                    entryfile.delete();
                }
            }
            zis.closeEntry();
        }
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown unchanged, checked or
        // not. The declared RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
