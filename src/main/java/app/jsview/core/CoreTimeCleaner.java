/*
 * Keeps a last-use timestamp per core version in SharedPreferences and asks CoreUpdater to delete
 * versions left unused for over ten days. Construction wipes that list once per APK version and
 * update time, using a flag file under rootPath to record that the wipe was done. loadTimeRecords
 * reads the list and adds any installed version it lacks with time 0; updateRecords merges
 * reported use times, drops versions no longer installed, saves, and may then run
 * cleanExpiredCores. Record work and cleaning both hold lock, and cleaning needs records already
 * loaded.
 */
package app.jsview.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import app.jsview.internal.JsViewHelpers;

import com.solvetra.jsview.loader.coreupdater.CoreUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoreTimeCleaner {
    private static final long MAX_TIME_PERIOD_TO_AGE = 864000000; //24*3600*1000*10 ==== 10days
    private static final long APK_UPDATE_PROTECT_TIME = 86400000; //24*3600*1000 ==== 1day
    /**
     * Guards records and lastCleanTime across updateRecords and cleanExpiredCores.
     */
    public final Object lock = new Object();
    /**
     * Uptime in ms of the last finished clean; at -1 the first clean runs only once uptime passes
     * five minutes.
     */
    public long lastCleanTime = -1;
    private static final String LOG_TAG="CoreCleaner";
    private static final String PREFER_NAME = "CoreUseTimeStampInfo";

    /**
     * Array of objects {CV: version, T: last-use time in ms}; a T of 0 marks a record added
     * without a use time.
     */
    public JSONArray records;

    public CoreTimeCleaner(final Context context, final String rootPath) {
        try {
            CoreVersionInfo info = JsViewHelpers.getApkVersionInfo(context);
            String flagName = "AppVer_Cleaner_" + info.version + "_" + info.apkUpdateTime;
            File flagFile = new File(rootPath, flagName);

            // A missing, non-file or empty flag means no wipe is recorded for this version and
            // update time, so the stored times are cleared.
            if (!flagFile.exists() || !flagFile.isFile() || flagFile.length() == 0) {
                //清除所有时间数据
                SharedPreferences prefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
                // commit() writes synchronously, so the prefs are cleared before the flag file is
                // written.
                prefer.edit().clear().commit();
                //写入flag文件
                JsViewHelpers.writeStringToFile(flagFile.getAbsolutePath(), info.version + "_" + info.apkUpdateTime);
            }
        } catch (Exception e) {
            // Any failure is only logged and construction still completes.
            Log.e("JsViewCoreUpdater", "Error: resetCoreTimeDataWhenApkUpdate check failed,", e);
        }
    }

    public final void cleanExpiredCores(final Context context, final long nowTime)
    {
        Log.d(LOG_TAG, "Will do server core-library clean up");
        synchronized (lock) {
            Log.d(LOG_TAG, "check with records=[" + records.toString() + "]");
            // Skips if a clean ran within the last five minutes of uptime, or if five or fewer
            // records exist, since at least five must remain.
            if ( SystemClock.uptimeMillis() - lastCleanTime <= 5*60*1000 || records.length()<=5) {
                return;
            }
            final ArrayList<String> expireVersion = new ArrayList<String>();
            final ArrayList<Long>   expireTime= new ArrayList<Long>();

            CoreVersionInfo info = JsViewHelpers.getApkVersionInfo(context);
            // Each bound is an APK update time plus one day; a record used at or before either
            // bound is never expired, so a T of 0 never qualifies while those times are not
            // negative.
            final long CompAppExceptTime = info.apkUpdateTime + APK_UPDATE_PROTECT_TIME;
            final long CompLastUpdTime   = CoreUpdater.getInstance().getApkUpdateTimeStampTime() + APK_UPDATE_PROTECT_TIME;
            Log.d(LOG_TAG, "check with apk time " + CompAppExceptTime + "," + CompLastUpdTime);

            // keep at least 5 core versions
            try
            {
                for (int i = 0; i < records.length(); i++)
                {
                    final JSONObject jo = records.getJSONObject(i);
                    final String version = jo.getString(JSON_KEY_COREVERSION);
                    final long lastUseDate = jo.getLong(JSON_KEY_TIME);
                    // Age relative to the caller's nowTime, not the device clock.
                    long date_gap = nowTime - lastUseDate;

                    Log.d(LOG_TAG, "Check date of version=" + version + " with gap=" + date_gap);
                    // Example: a nowTime 20 days after a use that came after both bounds gives a
                    // date_gap of 20 days, over the ten-day limit, so the version is a candidate.
                    if ( lastUseDate > CompAppExceptTime
                            && lastUseDate > CompLastUpdTime
                            && date_gap > MAX_TIME_PERIOD_TO_AGE)
                    {
                        // At most records.length() - 5 versions are picked; with 8 records the cap
                        // is 3.
                        if ( expireVersion.size() < (records.length() - 5) )
                        {
                            expireVersion.add(version);
                            expireTime.add(lastUseDate);
                            Log.d(LOG_TAG, "Will clear expired revision:" + version);
                        }
                        else {
                            // replace the newest chosen revision with this older one
                            long maxTime = lastUseDate;
                            // Once the cap is reached, the picked entry with the newest time later
                            // than this one is swapped out, so the picks stay the oldest
                            // candidates: picks at 500 and 400 with a candidate at 300 replace the
                            // 500 entry, while a candidate at 600 changes nothing.
                            int alterIndex = -1;
                            for (int alterI = 0; alterI < expireTime.size(); alterI++) {
                                long cTime = expireTime.get(alterI);
                                if (cTime > maxTime) {
                                    maxTime = cTime;
                                    alterIndex = alterI;
                                }
                            }
                            if (alterIndex >=0) {
                                Log.d(LOG_TAG, "Alter expired revision:("
                            + expireVersion.get(alterIndex) + "->" + version + ")");
                                expireTime.set(alterIndex, lastUseDate);
                                expireVersion.set(alterIndex, version);
                            }
                        }
                    }
                }
            } catch (JSONException ex)
            {
                // A malformed record stops the scan, but the versions already picked are still
                // cleaned and lastCleanTime is still set.
                Log.e(LOG_TAG, "doCleanUp() JSON error,", ex);
            }
            if (expireVersion.size() > 0) {
                // Records are not edited here; updateRecords later drops entries whose version is
                // no longer in existCore.
                CoreUpdater.getInstance().cleanExpireCore(expireVersion);
            }
            // Set even when nothing expired, so the five-minute gap also follows a clean that
            // deleted nothing.
            lastCleanTime = SystemClock.uptimeMillis();
        } // ...synchronized
    }

    private static final String JSON_KEY_COREVERSION = "CV";
    private static final String JSON_KEY_TIME = "T";

    public final void loadTimeRecords(final Context context, Set<String> existCore)
    {
        SharedPreferences prefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
        // An absent list reads as an empty array.
        String origin = prefer.getString("list", "[]");
        try {
            // Replaces any records already held; this method itself takes no lock.
            records = new JSONArray(origin);
            // build finder
            HashMap<String,Integer> finder = new HashMap<String, Integer>();
            try {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject jo = records.getJSONObject(i);
                    // A later duplicate of a version overwrites the earlier index, so the map
                    // points to the last one.
                    finder.put(jo.getString(JSON_KEY_COREVERSION), i);
                }
            }catch(Exception e){
                // A bad record stops filling the map, but loading goes on.
                Log.e(LOG_TAG, "feed finder failed!");
            }
            // add lost
            for (String coreVER : existCore) {
                // Versions starting with v8 get no record here; versions already listed are left
                // as they are.
                if (coreVER.startsWith("v8") || finder.containsKey(coreVER)) {
                    continue;
                }
                Log.d(LOG_TAG, "Add lost record version=" + coreVER);
                JSONObject jo = new JSONObject();
                jo.put(JSON_KEY_COREVERSION, coreVER);
                // Time 0 keeps a new record out of expiry until updateRecords gives it a real
                // time.
                jo.put(JSON_KEY_TIME, 0L);
                records.put(jo);
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "loadTimeRecords failed, origin=[" + origin + "]");
            try {
                // On a parse failure the held records become empty; the stored string stays until
                // the next save overwrites it.
                records= new JSONArray("[]");
            } catch (JSONException e){

            }
        }
    }

    public final void updateRecords(final Context context, Set<String> existCore, final long TimeNow, String VersionsInJsonArray, String TimesInJsonArray)
    {
        boolean givenTimeIsForce = false;
        // A TimeNow at or after the APK update time both fills zero times with it and triggers the
        // clean at the end.
        if (TimeNow >= JsViewHelpers.getApkVersionInfo(context).apkUpdateTime) {
            givenTimeIsForce = true;
        }

        String[] versions = null;
        Long []  times    = null;
        try {
            JSONArray v = new JSONArray(VersionsInJsonArray);
            JSONArray t = new JSONArray(TimesInJsonArray);
            versions = new String[v.length()];
            // Sized by the versions array; a shorter times array makes getLong throw, which
            // empties versions so no time is merged.
            times    = new Long[v.length()];
            for(int i=0;i<v.length();i++){
                versions[i] = v.getString(i);
                times[i] = t.getLong(i);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON error, Cores="+VersionsInJsonArray +" times="+TimesInJsonArray);
            versions = new String[0];
        }

        synchronized (lock)
        {
            // Loads on first use, so records is non-null in the loops below.
            if ( records == null ) {
                loadTimeRecords(context, existCore);
            }
            // build finder
            HashMap<String,Integer> finder = new HashMap<String, Integer>();
            try {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject jo = records.getJSONObject(i);
                    finder.put(jo.getString(JSON_KEY_COREVERSION), i);
                }
            }catch(Exception e){
                Log.e(LOG_TAG, "feed finder failed!");
            }
            try {
                for (int ui =0;ui < versions.length;ui++) {
                    String ver = versions[ui];
                    // The client sends requested versions; take the store key they stand for.
                    for (String suffix : new String[]{"_release_build", "_a64", "_release_build_a64"}) {
                        // An exact match is kept; otherwise the first suffix naming an installed
                        // core wins, so version 1.2 with only 1.2_a64 installed becomes 1.2_a64.
                        if (!existCore.contains(ver) && existCore.contains(ver + suffix)) {
                            ver = ver + suffix;
                        }
                    }
                    // Versions not installed are ignored, so no record is made for a missing core.
                    if (!existCore.contains(ver)) {
                        continue;
                    }

                    boolean hasFound = finder.containsKey(ver);
                    if (hasFound) {
                        int index = finder.get(ver);
                        JSONObject jo = records.getJSONObject(index);
                        // Overwrites the stored time, even with an older one.
                        jo.put(JSON_KEY_TIME, times[ui]);
                    }
                    else {
                        JSONObject jo = new JSONObject();
                        jo.put(JSON_KEY_COREVERSION, ver);
                        jo.put(JSON_KEY_TIME, times[ui]);
                        records.put(jo);
                    }
                }
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "JSON error when add...", ex);
            }

            try {
                JSONArray newRecord = new JSONArray();
                // Walks backward, so the saved array reverses the order of records on every call,
                // besides dropping versions not installed.
                for(int i = records.length() -1;i>=0;i--)
                {
                    JSONObject jo = records.getJSONObject(i);
                    String ver = jo.getString(JSON_KEY_COREVERSION);
                    if ( !existCore.contains(ver) ) {
                        continue;
                    }
                    boolean hasFromDownload = jo.getLong(JSON_KEY_TIME) == 0;
                    // Only forced calls fill a zero time, so the record then counts as used at
                    // TimeNow.
                    if ( hasFromDownload && givenTimeIsForce ) {
                        jo.put(JSON_KEY_TIME, TimeNow);
                    }
                    newRecord.put(jo);
                }
                records = newRecord;

            } catch (JSONException ex) {
                Log.e(LOG_TAG, "JSON error when remove expired...", ex);
            }

            SharedPreferences prefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
            // apply() saves in the background; the in-memory records are already current for later
            // callers.
            prefer.edit().putString("list", records.toString()).apply();

        }

        if ( givenTimeIsForce ) {
            // Blocks the calling thread for 15 seconds and runs outside lock, so record updates
            // can proceed meanwhile.
            SystemClock.sleep(15000);
            cleanExpiredCores(context, TimeNow);
        }
    }

}
