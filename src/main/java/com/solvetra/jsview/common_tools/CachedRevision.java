package com.solvetra.jsview.common_tools;

/** Memo entry of a cached revision: standalone marker and last use time (ms). */
public final class CachedRevision {
    public final boolean standalone;
    public long lastUsed;

    public CachedRevision(long doneMtime, boolean standalone) {
        this.lastUsed = doneMtime;
        this.standalone = standalone;
    }
}
