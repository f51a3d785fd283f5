/*
 * Stores a "tpk" value from events on the "ut_bussiness" module in ConfigManager and records it in
 * StatsUtil.
 */
package com.alibaba.analytics.core.event;

import java.util.Map;

import config.ConfigManager;

public class TpkConfigListener extends ConfigListener {

    @Override
    public void onEvent(String module, Map map) {
        if (map.containsKey("tpk")) {
            String tpk = (String) map.get("tpk");
            // A present key with a null value is ignored.
            if (null != tpk) {
                ConfigManager.getInstance().setTpk(tpk);
                // The value recorded is the one read back from ConfigManager, not the raw map
                // value.
                StatsUtil.put("tpk_md5", ConfigManager.getInstance().getTpk());
            }
        }
    }
    
    @Override
    public String[] getModules() {
        return new String[] { "ut_bussiness" };
    }

    @Override
    public void onInit(String module) {
        super.onInit(module);
    }

}
