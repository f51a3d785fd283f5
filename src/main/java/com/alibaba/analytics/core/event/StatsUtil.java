package com.alibaba.analytics.core.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the stats that listeners post, by key; a later value for a key replaces the earlier one.
 */
public class StatsUtil {
    /**
     * Synchronized so listeners on other threads can put safely; get gives null for unknown keys.
     */
    private static final Map<String, String> stats = Collections.synchronizedMap(new HashMap<String, String>());

    public static void put(String key, String value) {
        stats.put(key, value);
    }

    public static String get(String key) {
        return stats.get(key);
    }
}
