package app.jsview.internal;

/** One 8192-byte segment of the buffer pool in JsViewHelpers (obtainPooled / releasePooled). */
public final class PoolEntry {
    final byte[] data = new byte[8192];
    int pos;
    int limit;
    boolean shared;
    PoolEntry next;
    PoolEntry prev;

    public PoolEntry() {
    }
}
