package com.alibaba.analytics.core.event;

/**
 * Holds the listener type that is told of changed config values.
 */
public class ConfigCenter {
    public interface ConfigChangeListener {
        /**
         * Called with the key that changed and its new value.
         */
        void onConfigChanged(String key, String value);
    }
}
