// Stand-in for HMS's install referrer listener (not the real SDK). Codes: 0 OK, 1 unavailable,
// 2 not supported, 3 developer error, -1 disconnected.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);
    void onInstallReferrerServiceDisconnected();
}
