/*
 * Keeps per-tag lists of recent timestamps in a static map, loading each tag's list lazily from
 * SharedPreferences once prefs is set and writing it back on every record. recordTime appends the
 * current time and trims the list to the tag's maxCount from config. Throttling decisions are made
 * by callers from these lists.
 */
package com.solvetra.jsview.common_tools;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Throttle by tag: at most maxCount recorded times within gapMs. Kept in memory, and in prefs after init. */
public class TimeGapControlBase {
    public static class GapStatus {
        public final long gapMs;
        public final long maxCount;

        public GapStatus(long gapMs, long maxCount) {
            this.gapMs = gapMs;
            this.maxCount = maxCount;
        }
    }

    static final TimeGapConfig config = new TimeGapConfig();
    static final HashMap<String, List<Long>> times = new HashMap<>();
    static SharedPreferences prefs;

    /**
     * The prefs value is a comma-separated list of millisecond times, and an empty or absent value
     * gives an empty list. The list is then cached, so later prefs changes for the tag are not
     * reread.
     */
    static List<Long> timesOf(String tag) {
        List<Long> list = times.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            if (prefs != null) {
                for (String t : prefs.getString(tag, "").split(",")) {
                    if (!t.isEmpty()) {
                        list.add(Long.parseLong(t));
                    }
                }
            }
            times.put(tag, list);
        }
        return list;
    }

    public static synchronized void recordTime(String tag) {
        List<Long> list = timesOf(tag);
        list.add(System.currentTimeMillis());
        GapStatus status = config.get(tag);
        // Oldest times go first: with maxCount 3, a fourth time drops the earliest. A tag without
        // config is never trimmed.
        while (status != null && list.size() > status.maxCount) {
            list.remove(0);
        }
        if (prefs != null) {
            StringBuilder sb = new StringBuilder();
            for (Long t : list) {
                sb.append(sb.length() == 0 ? "" : ",").append(t);
            }
            prefs.edit().putString(tag, sb.toString()).apply();
        }
    }
}
