package app.jsview.core;

/**
 * The url to connect to and the original host it stands for. A new instance starts disabled,
 * with both null.
 */
public final class HostAltConfig {
    public String url = null;
    public boolean enabled = false;
    public String originalHost = null;
}
