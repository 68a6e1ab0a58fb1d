// Stand-in for the Facebook SDK's setup entry point, FacebookSdk (not the real SDK): keeps the app id and init flag.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static volatile String appId;
    public static volatile boolean initialized;
    public static void setApplicationId(String id) { appId = id; }
    public static void sdkInitialize(Context context) { initialized = true; }
}
