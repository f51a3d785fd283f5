/*
 * Listener base type: subclasses list their modules and handle events, and onInit does nothing by
 * default.
 */
package com.alibaba.analytics.core.event;

import java.util.Map;

public abstract class ConfigListener {
    public ConfigListener() {
    }

    public void onInit(String module) {
    }

    public abstract void onEvent(String module, Map params);

    public abstract String[] getModules();
}
