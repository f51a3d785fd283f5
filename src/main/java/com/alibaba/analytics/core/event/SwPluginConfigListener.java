/*
 * Turns the sw plugin on in ConfigManager when the "sw_plugin" config key changes to true.
 */
package com.alibaba.analytics.core.event;

import config.ConfigManager;

public class SwPluginConfigListener implements ConfigCenter.ConfigChangeListener{

    public SwPluginConfigListener() {
    }
    
    @Override
    public void onConfigChanged(String key, String value) {
        // The key is matched ignoring case.
        if ("sw_plugin".equalsIgnoreCase(key)) {
            // only a "true" value turns the plugin on
            boolean enable = false;
            try {
                enable = Boolean.parseBoolean(value);
            } catch (Exception parseException) {
                parseException.printStackTrace();
            }
            // A false or unparsable value leaves the current plugin state unchanged, because
            // nothing here turns the plugin off.
            if (enable) {
                ConfigManager.getInstance().enableSwPlugin();
            }
        }
    }
}
