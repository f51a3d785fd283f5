// Stand-in for the ad SDK: tells how a feed ad is rendered.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationNativeManager {
    boolean isExpress();
}
