// Stand-in for AppAuth's AuthorizationServiceConfiguration (not the real library).
package net.openid.appauth;

import android.net.Uri;

public class AuthorizationServiceConfiguration {
    public final Uri authorizationEndpoint, tokenEndpoint;

    public AuthorizationServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint) { this.authorizationEndpoint = authorizationEndpoint; this.tokenEndpoint = tokenEndpoint; }
}
