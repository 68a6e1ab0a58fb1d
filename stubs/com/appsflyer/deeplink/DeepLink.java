// Stand-in for the AppsFlyer SDK's deep link (not the real SDK); built by a test playing the server.
package com.appsflyer.deeplink;

public class DeepLink {
    private final String deepLinkValue;
    public DeepLink(String deepLinkValue) { this.deepLinkValue = deepLinkValue; }
    public String getDeepLinkValue() { return deepLinkValue; }
}
