/*
 * Static helpers for the cache directories: deleting selected entries, reading text, making
 * symbolic links and writing streams to files.
 */
package com.solvetra.jsview.common_tools;

import android.util.Log;

import app.jsview.internal.JsViewHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** File helpers of the cache dirs; the rest (mkdir, write text, rm) is in JsViewHelpers. */
public final class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /** Selects directory entries by name: true means "delete". */
    public interface DeleteFilter {
        boolean filterFile(String name);
    }

    public static void deleteFileWithChecker(String dir, DeleteFilter filter) {
        // list returns null when dir is missing or is not a directory, and then nothing is
        // deleted. The names are relative, hence the join with a slash.
        String[] names = new File(dir).list();
        if (names == null) {
            return;
        }
        for (String name : names) {
            if (filter.filterFile(name)) {
                JsViewHelpers.deleteRecursively(dir + "/" + name);
            }
        }
    }

    /** The file as UTF-8 text, null on error. */
    public static String readToString(String path) {
        // Any error, including a missing file, gives null rather than an exception.
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "readToString failed, path=" + path);
            return null;
        }
    }

    public static boolean isSymlink(File file) {
        try {
            // Only the parent is canonicalized, so a link in the last name component still shows.
            // For a/b where b links to c, the canonical form ends in c while the absolute one ends
            // in b.
            File canonical = file.getParent() == null ? file
                    : new File(file.getParentFile().getCanonicalFile(), file.getName());
            return !canonical.getCanonicalFile().equals(canonical.getAbsoluteFile());
        } catch (IOException e) {
            Log.e(TAG, "isSymlink() failed", e);
            return false;
        }
    }

    /** Makes link a symbolic link to target, replacing whatever is at link. */
    public static boolean ln(String target, String link) {
        try {
            File linkFile = new File(link);
            // exists follows links, so a dangling link reports false, and the isSymlink check
            // still removes it. createSymbolicLink fails when anything is already at the path.
            if (isSymlink(linkFile) || linkFile.exists()) {
                JsViewHelpers.deleteRecursively(link);
            }
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "ln failed, " + link + " -> " + target, e);
            return false;
        }
    }

    /** Overwrites out with the stream's bytes, fsync'ed if sync. False on an I/O error. */
    public static boolean writeToFile(InputStream in, File out, boolean sync) throws FileNotFoundException {
        // Opened before the try, so a missing directory or an unwritable path throws
        // FileNotFoundException instead of returning false. Existing content is replaced, not
        // appended to.
        FileOutputStream os = new FileOutputStream(out, false);
        try {
            byte[] buf = new byte[8192];
            int n;
            // Reads 8 KB at a time. The stream is left open; the caller owns and closes it.
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            os.flush();
            if (sync) {
                // Forces the bytes to storage before true is returned.
                os.getFD().sync();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeToFile failed, path=" + out, e);
            return false;
        } finally {
            try {
                os.close();
            } catch (IOException ignore) {
            }
        }
    }
}
