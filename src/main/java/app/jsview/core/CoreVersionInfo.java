/*
 * Plain holder for a version number and an update time, both zero until set.
 */
package app.jsview.core;

public final class CoreVersionInfo {
    public int    version = 0;
    public long   apkUpdateTime = 0;// millisecond unit
}
