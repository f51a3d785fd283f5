// Stand-in for the analytics log store and uploader: records wait in memory until flushed and sent.
package com.alibaba.analytics.core.event;

import java.util.ArrayList;
import java.util.List;

import store.Entry;

public abstract class BaseTask {
    private static final List<Entry> cached = new ArrayList<Entry>();
    private static final List<Entry> stored = new ArrayList<Entry>();
    private static final List<Entry> sent = new ArrayList<Entry>();
    private static volatile String lastStatus = null;

    public abstract void execute();

    public static synchronized void cacheRecord(Entry record) {
        cached.add(record);
    }

    // Moves the cached records to the store.
    protected void flushCache() {
        synchronized (BaseTask.class) {
            stored.addAll(cached);
            cached.clear();
        }
    }

    // Hands the stored records over as sent and empties the store.
    protected void sendRecords() {
        synchronized (BaseTask.class) {
            sent.addAll(stored);
            stored.clear();
        }
    }

    public static void reportStatus(String status) {
        lastStatus = status;
    }

    public static String getLastStatus() {
        return lastStatus;
    }

    public static synchronized List<Entry> getCachedRecords() {
        return new ArrayList<Entry>(cached);
    }

    public static synchronized List<Entry> getStoredRecords() {
        return new ArrayList<Entry>(stored);
    }

    public static synchronized List<Entry> getSentRecords() {
        return new ArrayList<Entry>(sent);
    }
}
