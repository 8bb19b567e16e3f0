/*
 * Gson-mapped config holding three directory paths; copying and JSON output come from BaseConfig.
 */
package com.solvetra.jsview.loader.coreupdater;

import com.google.gson.annotations.SerializedName;

public class AarConfig extends BaseConfig {
    @SerializedName("dexDir") public String dexDir;
    @SerializedName("jsDir") public String jsDir;
    @SerializedName("libDir") public String libDir;
}
