/*
 * Gson-mapped remote config: AarConfig directories plus v8 and core entries, each giving a
 * version, url, md5 and file list.
 */
package com.solvetra.jsview.loader.coreupdater;

import com.google.gson.annotations.SerializedName;

/**
 * 远程config文件解析
 */
public class RemoteConfig extends AarConfig {

  public static class Info extends BaseConfig {
    @SerializedName("version") public String version;
    @SerializedName("url") public String url;
    @SerializedName("md5") public String md5;
    @SerializedName("files") public String[] files;
  }

  @SerializedName("v8") public Info v8;
  @SerializedName("core") public Info core;

}
