package app.jsview.core;

/**
 * A new instance starts disabled, with host and alias null.
 */
public final class HostAltConfig {
    public String host = null;
    public boolean enabled = false;
    public String alias = null;
}
