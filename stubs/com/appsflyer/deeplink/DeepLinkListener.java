// Stand-in for the AppsFlyer SDK's deep link listener (not the real SDK); a test plays the server through it.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
