// Stand-in for AppAuth's service configuration (not the real library).
package net.openid.appauth;

import android.net.Uri;

public class AuthorizationServiceConfiguration {
    public final Uri authEndpoint, tokenEndpoint;

    public AuthorizationServiceConfiguration(Uri authEndpoint, Uri tokenEndpoint) { this.authEndpoint = authEndpoint; this.tokenEndpoint = tokenEndpoint; }
}
