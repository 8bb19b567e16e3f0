/*
 * Builds a nested JSON object for events sent to jsview. Scalars and arrays go straight into a
 * JSONObject. Child packs wait in a map until toJson converts them recursively and merges them in.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向 jsview 发送事件所用的容器. 其表现为一个对象, 部分 value 是对象, 这对应 JS 侧的一个对象.
 */
public class EventPack {
    public JSONObject json;
    /**
     * Maps keys to child EventPack objects that are not yet converted.
     */
    public Map subPacks;
    public static String version = "1.0";
    public EventPack() {
        subPacks = new HashMap();
        json = new JSONObject();
    }

    /**
     * Converts each child and writes it into json, replacing any scalar under the same key. It
     * returns the json field itself, so a later put changes the returned object.
     */
    public JSONObject toJson() {
        Set keys = subPacks.keySet();
        for(Object i : keys){
            String s = (String)i;
            EventPack pack = (EventPack) subPacks.get(s);
            JSONObject o = pack.toJson();
            try {
                json.put(s, o);
            } catch (JSONException e) {
                Log.d("EventPack", "SubPack is bad, key="+s+" ,stack:",e);
            }
        }
        return json;
    }

    /**
     * Every put returns this for chaining; a JSONException is logged and the value skipped, never
     * thrown.
     */
    public EventPack put(String key, int value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key="+ key + " value=" + value +" ,stack:",e);
        }
        return this;
    }

    public EventPack put(String key, long value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key="+ key + " value=" + value +" ,stack:",e);
        }
        return this;
    }

    public EventPack put(String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key="+ key + " value=" + value +" ,stack:",e);
        }
        return this;
    }

    /**
     * org.json rejects NaN and infinite doubles, so such values are logged and left out.
     */
    public EventPack put(String key, double value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key="+ key + " value=" + value +" ,stack:",e);
        }
        return this;
    }

    public EventPack put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key="+ key + " value=" + value +" ,stack:",e);
        }
        return this;
    }

    public EventPack put(String key, JSONArray value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key="+ key + " array=" + value +" ,stack:",e);
        }
        return this;
    }
        /**
         * The child is kept by reference and converted only in toJson, so later changes to it
         * still show in the output.
         */
        public EventPack put(String key, EventPack value){
        subPacks.put(key, value);
        return this;
    }
}
