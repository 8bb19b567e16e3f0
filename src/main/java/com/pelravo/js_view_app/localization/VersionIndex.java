/*
 * Holds the in-memory index for one deployment: a map from version string to VersionEntry, the
 * current version, the next sequence number and the cap on kept ready versions. fromJson and
 * toJson convert between this object and the index.json layout. fromJson also repairs missing or
 * out-of-range values so that new sequence numbers stay unique.
 */
package com.pelravo.js_view_app.localization;

import android.text.TextUtils;


import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/** 索引模型 */
public  final class VersionIndex {
    /**
     * The index of one deployment: entries maps version to VersionEntry.
     */
    public  final Object appName;
    /**
     * Holds a String or null. toJson writes null as an empty string, and fromJson turns that back
     * into null.
     */
    public  Serializable currentVersion;
    public  long nextSeq;
    public  int maxVersions;

    /**
     * A HashMap from version to VersionEntry, held as Serializable; every reader casts it back to
     * Map.
     */
    public  final Serializable entries;
    public VersionIndex(String deploymentName) {
        entries = new HashMap<>();
        appName = deploymentName;
        // Defaults: keep at most 3 ready versions, and start sequence numbers at 1.
        maxVersions = 3;
        nextSeq = 1L;
    }




    public static VersionIndex fromJson(String deploymentName, JSONObject root) {
        VersionIndex index = new VersionIndex(deploymentName);
        index.currentVersion = root.optString("currentVersion", "");
        if (TextUtils.isEmpty((String) index.currentVersion)) {
            index.currentVersion = null;
        }
        index.maxVersions = root.optInt("maxVersions", 3);
        // A cap of zero or less, for example 0, falls back to 3.
        if (index.maxVersions < 1) {
            index.maxVersions = 3;
        }
        index.nextSeq = root.optLong("nextSeq", 1L);
        JSONObject rawEntries = root.optJSONObject("entries");
        long maxSeq = 0;
        if (rawEntries != null) {
            Iterator<String> keys = rawEntries.keys();
            while (keys.hasNext()) {
                String version = keys.next();
                JSONObject item = rawEntries.optJSONObject(version);
                // Values under entries that are not JSON objects are skipped.
                if (item == null) {
                    continue;
                }
                VersionEntry entry = new VersionEntry();
                entry.version = version;
                entry.core = item.optString("core", "");
                entry.bytes = item.optLong("bytes", 0);
                entry.seq = item.optLong("seq", 0);
                entry.ready = item.optBoolean("ready", false);
                ((Map) index.entries).put(version, entry);
                if (entry.seq > maxSeq) {
                    maxSeq = entry.seq;
                }
            }
        }
        // nextSeq is raised above the highest stored seq so a new commit never reuses one.
        // Example: a stored nextSeq of 2 with an entry at seq 7 becomes 8.
        if (index.nextSeq <= maxSeq) {
            index.nextSeq = maxSeq + 1;
        }
        return index;
    }

    public  JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("appName", (String) appName);
        root.put("currentVersion", currentVersion != null ? (String) currentVersion : "");
        root.put("maxVersions", maxVersions);
        root.put("nextSeq", nextSeq);
        JSONObject entries = new JSONObject();
        // The map key becomes the JSON key. fromJson takes the version from that key and ignores
        // the item's version field.
        for (Map.Entry<String, VersionEntry> pair : ((Map<String, VersionEntry>) this.entries).entrySet()) {
            String version = pair.getKey();
            VersionEntry entry = pair.getValue();
            JSONObject item = new JSONObject();
            item.put("version", entry.version);
            item.put("core", entry.core != null ? entry.core : "");
            item.put("bytes", entry.bytes);
            item.put("seq", entry.seq);
            item.put("ready", entry.ready);
            entries.put(version, item);
        }
        root.put("entries", entries);
        return root;
    }


    public  VersionEntry find(String version) {
        return (VersionEntry) ((Map) this.entries).get(version);
    }

    /**
     * Counts every ready entry, the current version included, which is the figure eviction
     * compares against maxVersions.
     */
    public  int countReady() {
        int count = 0;
        for (VersionEntry entry : ((Map<String, VersionEntry>) this.entries).values()) {
            if (entry.ready) {
                count++;
            }
        }
        return count;
    }
}
