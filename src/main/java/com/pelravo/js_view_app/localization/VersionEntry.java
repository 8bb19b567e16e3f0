package com.pelravo.js_view_app.localization;

/** One installed version of an offline copy (an entry of index.json). */
public final class VersionEntry {
    public String version;
    public String core;
    public long bytes;
    public long seq;
    public boolean ready;
}
