package app.jsview.core;

import java.io.OutputStream;

/**
 * OutputStream that appends to the given StringBuilder. Each write call decodes only its own bytes
 * with the platform default charset.
 */
public final class StringBuilderOutputStream extends OutputStream {
    public final StringBuilder buffer;
    public StringBuilderOutputStream(StringBuilder buffer) {
        this.buffer = buffer;
    }

    @Override
    public final void close() {
        // the buffer content is kept on close
    }

    @Override
    public final void flush() {
        // flush() removes everything written so far, so read the content before any flush.
        buffer.delete(0,buffer.length());
    }

    /**
     * Returns the buffer's content.
     */
    @Override
    public final String toString() {
        return buffer.toString();
    }

    /**
     * Appends the decimal text of the specified value to this buffer.
     */
    @Override
    public final void write(int b) {
        buffer.append(Integer.toString(b));
    }

    @Override
    public final void write(byte[] bt) {
        buffer.append(new String(bt));
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this buffer output stream.
     */
    @Override
    public final void write(byte[] bt, int offset, int len) {
        buffer.append(new String(bt, offset, len));
    }
}
