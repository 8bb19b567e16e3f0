/*
 * Mutable start parameters of one mini app: URL, engine URL, core range, startup media, history
 * flag, backup list, key and base URL. replace merges another set over this one field by field,
 * and getCoreVersionRangeWithDefault turns an empty range into the SDK default revision.
 */
package com.pelravo.js_view_app.bean;

import android.text.TextUtils;

import com.solvetra.jsview.JsView;

import java.util.List;

/**
 * Start parameters of one mini app.
 */
public class MiniAppParams {
    private String url;
    private String engineUrl;
    private String coreVersionRange;
    private String startupImage;
    private boolean addToHistory;
    private String startupVideo;
    private int startupDuration;
    private List<MiniAppParams> backupList;
    // Path of the file a sub-window writes its result to.
    private String key;
    private String baseUrl;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getEngineUrl() { return engineUrl; }
    public void setEngineUrl(String engineUrl) { this.engineUrl = engineUrl; }
    public String getCoreVersionRange() { return coreVersionRange; }
    public void setCoreVersionRange(String coreVersionRange) { this.coreVersionRange = coreVersionRange; }

    /** The range, or when empty the core the SDK picks for a null revision. */
    public String getCoreVersionRangeWithDefault() {
        // Empty means null or "" here, so either reports the default revision, the same one
        // JSViewCoreManager.toRevision uses for an empty range.
        return TextUtils.isEmpty(coreVersionRange) ? JsView.getDefaultRevision() : coreVersionRange;
    }

    public String getStartupImage() { return startupImage; }
    public void setStartupImage(String startupImage) { this.startupImage = startupImage; }
    public boolean isAddToHistory() { return addToHistory; }
    public void setAddToHistory(boolean addToHistory) { this.addToHistory = addToHistory; }
    public String getStartupVideo() { return startupVideo; }
    public void setStartupVideo(String startupVideo) { this.startupVideo = startupVideo; }
    public int getStartupDuration() { return startupDuration; }
    public void setStartupDuration(int startupDuration) { this.startupDuration = startupDuration; }
    public List<MiniAppParams> getBackupList() { return backupList; }
    public void setBackupList(List<MiniAppParams> backupList) { this.backupList = backupList; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    /** Every non-empty field of other overwrites this one. */
    public void replace(MiniAppParams other) {
        // A null or self merge returns at once with nothing copied.
        if (other == null || other == this) {
            return;
        }
        if (!TextUtils.isEmpty(other.url)) url = other.url;
        if (!TextUtils.isEmpty(other.engineUrl)) engineUrl = other.engineUrl;
        if (!TextUtils.isEmpty(other.coreVersionRange)) coreVersionRange = other.coreVersionRange;
        if (!TextUtils.isEmpty(other.startupImage)) startupImage = other.startupImage;
        // A merge can only switch the flag on: an other with false leaves a true in place.
        if (other.addToHistory) addToHistory = true;
        if (!TextUtils.isEmpty(other.startupVideo)) startupVideo = other.startupVideo;
        // Zero counts as unset, so a merge can't reset the duration to 0; for example, this 3000
        // merged with other 0 keeps 3000.
        if (other.startupDuration != 0) startupDuration = other.startupDuration;
        // The reference is taken, not copied, so both objects share the list afterwards. An empty
        // or null list in other keeps this one's list.
        if (other.backupList != null && !other.backupList.isEmpty()) backupList = other.backupList;
        if (!TextUtils.isEmpty(other.key)) key = other.key;
        if (!TextUtils.isEmpty(other.baseUrl)) baseUrl = other.baseUrl;
    }

    @Override
    public String toString() {
        // Only url, engine URL and range are printed, so two params that differ only in other
        // fields print alike.
        return "MiniAppParams{url=" + url + ", engineUrl=" + engineUrl + ", core=" + coreVersionRange + "}";
    }
}
