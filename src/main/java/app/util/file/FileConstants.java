/*
 * Shared path separator and charset constants, with UTF-8 as the default charset.
 */
package app.util.file;

import java.io.File;
import java.nio.charset.Charset;

public abstract class FileConstants {

    public static final String separator = File.separator;

    public static final Charset utf8 = Charset.forName("UTF-8");

    public static final Charset defaultCharset = utf8;
}
