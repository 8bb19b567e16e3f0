package com.solvetra.jsview.common_tools;

import android.content.Context;

public class TimeGapControl extends TimeGapControlBase {
    /** Keeps the recorded times in this context's prefs, so a gap holds across restarts. */
    public static synchronized void init(Context context) {
        prefs = context.getSharedPreferences("TimeGapControl", Context.MODE_PRIVATE);
        times.clear();
    }

    /** True when fewer than maxCount times of the tag fall within its gap; unknown tags always are. */
    public static synchronized boolean ifOutGap(String tag) {
        GapStatus status = config.get(tag);
        if (status == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        int inGap = 0;
        for (long t : timesOf(tag)) {
            if (now - t < status.gapMs) {
                inGap++;
            }
        }
        return inGap < status.maxCount;
    }
}
