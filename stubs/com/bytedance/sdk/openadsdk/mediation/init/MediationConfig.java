// Stand-in for the ad SDK: the mediation settings given to the SDK config.
package com.bytedance.sdk.openadsdk.mediation.init;

import org.json.JSONObject;

public class MediationConfig {
    private JSONObject mCustomLocalConfig;

    public static class Builder {
        private final MediationConfig mConfig = new MediationConfig();

        public Builder setCustomLocalConfig(JSONObject localConfig) {
            mConfig.mCustomLocalConfig = localConfig;
            return this;
        }

        public MediationConfig build() {
            return mConfig;
        }
    }
}
