/*
 * Gives a caller an OutputStream onto either a file or a StringBuilder, chosen once by the
 * constructor. openStream resets the target, deleting the file or emptying the builder, and keeps
 * the new stream; closeStream, called after writing, syncs a file to disk before closing and,
 * after a successful close, clears the stream so a second call does nothing. Errors while closing
 * are logged, not thrown.
 */
package app.jsview.core;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class StreamWrapper {
    public File file = null;                                        // TYPE_FILE
    public StringBuilder sb = null;                                 // TYPE_MEM
    public OutputStream stream;
    static private final int TYPE_FILE = 1;
    static private final int TYPE_MEM  = 2;
    public final int mode;
    public StreamWrapper(File targetFile) {
        mode = TYPE_FILE;
        file = targetFile;
    }
    public StreamWrapper(StringBuilder stringBuilder) {
        mode = TYPE_MEM;
        sb = stringBuilder;
    }

    public final void closeStream() {
        try {
            if (stream != null) {
                // The descriptor is synced before close, since it is no longer valid afterwards.
                if ( mode == TYPE_FILE)
                {
                    try {
                        ((FileOutputStream) stream).getFD().sync();
                    } catch (final Exception e) {
                        Log.e("HttpClient", "stream wrapper sync failed ", e);
                    }
                }
                stream.close();
                stream = null;
            }
        } catch (final Exception e) {
            Log.e("HttpClient", "stream wrapper close failed ", e);
        }
    }

    public final OutputStream openStream() throws FileNotFoundException {

        if ( mode == TYPE_FILE ) {
            file.delete();
            stream = new FileOutputStream(file);
        }else if ( mode == TYPE_MEM ) {
            sb.setLength(0);
            stream = new StringBuilderOutputStream(sb);
        }

        return stream;
    }
}
