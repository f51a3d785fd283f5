// Stand-in for the ad SDK: one request of a mediation preload.
package com.bytedance.sdk.openadsdk.mediation;

public interface IMediationPreloadRequestInfo {
}
