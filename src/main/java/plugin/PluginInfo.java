package plugin;

/** A plugin asked for by PluginManager. */
public class PluginInfo {
    public String md5;
    public String packageName;
    public String versionName;
    public String downloadUrl;
    public String platform;
    public int versionCode;
    public boolean silent;
}
