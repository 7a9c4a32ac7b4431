/*
 * Holds one named, indexed string map whose state flag and clear time drive loading and expiry.
 * putData fills it and sets state 1; a move from 2 to 0 empties it and records the time that
 * isExpired compares against CacheConfig.timeoutMinutes.
 */
package com.zenratra.storage.cache;

import com.common.utils.DLog;

import java.util.HashMap;

public class CacheEntry {
    private HashMap<String, String> data;
    // 1 once data has been put; switching from 2 to 0 clears the data
    private int state = 0;
    private int index;
    private String name;
    private long timestamp;
    public CacheEntry(String name, int index){
        this.name  = name;
        this.index = index;
        this.data = new HashMap<>();
    }

    public boolean isLoaded() {
        return data != null && data.size() > 0 && state == 1;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public synchronized void putData(String k, String v){
        if(data==null)
            data = new HashMap<>();
        try {
            data.put(k, v);
        }catch (Exception e){
            DLog.e(e);
        }
        state = 1;
    }

    public synchronized void setState(int state) {
        // Only this transition records timestamp; other state changes leave it untouched.
        if(this.state == 2 && state == 0 && data != null) {
            timestamp = System.currentTimeMillis();
            try {
                data.clear();
            } catch (Exception e) {
                DLog.e(e);
            }
        }
        this.state = state;
    }

    public boolean isExpired(){
        // With the default 10 minutes the limit is 600000 ms; timestamp starts at 0, so an entry
        // never cleared reports expired.
        return (System.currentTimeMillis() - timestamp) > CacheConfig.timeoutMinutes * 60000L;
    }
}
