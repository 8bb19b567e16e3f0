/*
 * Gson-mapped record of an installed core: V8 version and the directories for V8 libraries, dex,
 * forge libraries and JS.
 */
package com.solvetra.jsview.loader.coreupdater;

import com.google.gson.annotations.SerializedName;

public class LocalConfig extends BaseConfig {
  @SerializedName("v8Ver") public String v8Ver;
  @SerializedName("v8LibDir") public String v8LibDir;
  @SerializedName("dexDir") public String dexDir;
  @SerializedName("forgeLibDir") public String forgeLibDir;
  @SerializedName("jsDir") public String jsDir;
}
