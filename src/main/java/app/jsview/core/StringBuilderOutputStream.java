package app.jsview.core;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * OutputStream that appends to the given StringBuilder, decoding with the platform default
 * charset. A character split between two write calls is appended with the call that ends it.
 */
public final class StringBuilderOutputStream extends OutputStream {
    public final StringBuilder buffer;
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    /** The first bytes of a character that the last write split. */
    private ByteBuffer pending = ByteBuffer.allocate(0);
    public StringBuilderOutputStream(StringBuilder buffer) {
        this.buffer = buffer;
    }

    @Override
    public final void close() {
        // the buffer content is kept on close
    }

    @Override
    public final void flush() {
        // each write appends at once; only a split character waits for its last bytes
    }

    /**
     * Returns the buffer's content.
     */
    @Override
    public final String toString() {
        return buffer.toString();
    }

    /**
     * Writes the low eight bits of the specified value to this buffer.
     */
    @Override
    public final void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public final void write(byte[] bt) {
        write(bt, 0, bt.length);
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this buffer output stream.
     */
    @Override
    public final void write(byte[] bt, int offset, int len) {
        int kept = pending.remaining();
        ByteBuffer in = ByteBuffer.wrap(new byte[kept + len]);
        pending.get(in.array(), 0, kept);
        System.arraycopy(bt, offset, in.array(), kept, len);
        CharBuffer out = CharBuffer.allocate(kept + len);
        decoder.decode(in, out, false);
        buffer.append(out.array(), 0, out.position());
        pending = in;
    }
}
