/*
 * Directory-listing filter that accepts names made of the prefix followed by a dot.
 */
package app.util.file;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFileFilter implements FilenameFilter {
    public final String prefix;

    public PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        // For example, prefix "log" matches "log.txt" but not "logs.txt" or "log".
        return name.startsWith(prefix + ".");
    }
}
