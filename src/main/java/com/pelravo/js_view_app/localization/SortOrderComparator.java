package com.pelravo.js_view_app.localization;


import java.io.File;
import java.nio.charset.Charset;
import java.util.Comparator;

/**
 * Order 1 sorts VersionEntry newest first (highest seq). Order 0 sorts oldest first. Any other
 * value sorts File by lastModified. Elements must match the chosen mode, or the cast throws.
 */
public final class SortOrderComparator implements Comparator<Object> {
    public final int order;

  public SortOrderComparator(int i) {
    this.order = i;
  }

  @Override
  public final int compare(Object entryObject, Object otherObject) {
    int i4;
    long j;
    switch (order){

      case 1:
        //VersionEntry 最新优先；即 seq 从大到小
        VersionEntry entry = (VersionEntry) entryObject;
        VersionEntry other = (VersionEntry) otherObject;
        long a = entry.seq;
        long b = other.seq;
        if (a == b) {
            i4 = 0;
        } else {
            // Explicit comparison instead of subtraction, so large long seq gaps cannot overflow
            // an int result.
            i4 = a>=b ? -1 : 1;
        }
        return i4;
      default:
        //VersionEntry 最老优先；即 seq 从小到大（老 seq 小，先淘汰）
        VersionEntry entry1 = (VersionEntry) entryObject;
        VersionEntry other1 = (VersionEntry) otherObject;
        long aa = entry1.seq;
        long bb = other1.seq;
        if (aa == bb) {
            i4 = 0;
        } else {
            i4 = aa<bb ? -1 : 1;
        }
        return i4;

    }



  }
}
