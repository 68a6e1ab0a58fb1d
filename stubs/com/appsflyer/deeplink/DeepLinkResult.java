// Stand-in for the AppsFlyer SDK's deep link result (not the real SDK); built by a test playing the server.
package com.appsflyer.deeplink;

public class DeepLinkResult {
    private final DeepLink deepLink;
    public DeepLinkResult(DeepLink deepLink) { this.deepLink = deepLink; }
    public DeepLink getDeepLink() { return deepLink; }
}
