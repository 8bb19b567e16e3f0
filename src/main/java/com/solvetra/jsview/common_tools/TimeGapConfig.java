/*
 * A HashMap that is filled at construction with two GapStatus entries, keyed JsViewStartLog and
 * JsViewAu.
 */
package com.solvetra.jsview.common_tools;

import java.util.HashMap;

public final class TimeGapConfig extends HashMap<String, TimeGapControlBase.GapStatus> {
    public TimeGapConfig() {
        put("JsViewStartLog", new TimeGapControlBase.GapStatus(600000L, 1L));
        put("JsViewAu", new TimeGapControlBase.GapStatus(180000L, 1L));
    }
}
