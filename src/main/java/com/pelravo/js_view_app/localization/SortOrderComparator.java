package com.pelravo.js_view_app.localization;


import java.util.Comparator;

/**
 * Order 1 sorts VersionEntry newest first (highest seq). Any other order sorts oldest first.
 * Elements must be VersionEntry, or the cast throws.
 */
public final class SortOrderComparator implements Comparator<Object> {
    public final int order;

  public SortOrderComparator(int order) {
    this.order = order;
  }

  @Override
  public final int compare(Object entryObject, Object otherObject) {
    int result;
    switch (order){

      case 1:
        //VersionEntry 最新优先；即 seq 从大到小
        VersionEntry entry = (VersionEntry) entryObject;
        VersionEntry other = (VersionEntry) otherObject;
        long a = entry.seq;
        long b = other.seq;
        if (a == b) {
            result = 0;
        } else {
            // Explicit comparison instead of subtraction, so large long seq gaps cannot overflow
            // an int result.
            result = a>=b ? -1 : 1;
        }
        return result;
      default:
        //VersionEntry 最老优先；即 seq 从小到大（老 seq 小，先淘汰）
        VersionEntry entry1 = (VersionEntry) entryObject;
        VersionEntry other1 = (VersionEntry) otherObject;
        long aa = entry1.seq;
        long bb = other1.seq;
        if (aa == bb) {
            result = 0;
        } else {
            result = aa<bb ? -1 : 1;
        }
        return result;

    }



  }
}
