// Stand-in for HMS's install referrer client (not the real SDK): without Huawei's store (com.huawei.appmarket)
// it answers 1 at once; otherwise it waits in `current` for a test to set `details` and call `listener`.
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    public static volatile InstallReferrerClient current;
    public volatile InstallReferrerStateListener listener;
    public volatile ReferrerDetails details;
    public volatile boolean connected, ended;
    private final Context context;

    private InstallReferrerClient(Context context) { this.context = context; }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        Builder(Context context) { this.context = context; }
        public InstallReferrerClient build() { return new InstallReferrerClient(context); }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        this.listener = listener;
        current = this;
        try {
            context.getPackageManager().getPackageInfo("com.huawei.appmarket", 0);
            connected = true;
        } catch (Exception e) {
            listener.onInstallReferrerSetupFinished(1);
        }
    }

    public void endConnection() { ended = true; connected = false; }

    public ReferrerDetails getInstallReferrer() {
        ReferrerDetails d = details;
        if (!connected || d == null) throw new IllegalStateException("Install referrer service not connected");
        return d;
    }
}
