// Stand-in for HMS's install referrer details (not the real SDK); a test playing the store builds one.
package com.huawei.hms.ads.installreferrer.api;

public class ReferrerDetails {
    private final String referrer;
    private final long click, installBegin;

    public ReferrerDetails(String referrer, long click, long installBegin) { this.referrer = referrer; this.click = click; this.installBegin = installBegin; }

    public String getInstallReferrer() { return referrer; }
    public long getReferrerClickTimestampSeconds() { return click; }
    public long getInstallBeginTimestampSeconds() { return installBegin; }
}
