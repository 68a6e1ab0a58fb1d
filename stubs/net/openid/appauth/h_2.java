// Stand-in for AppAuth's service configuration (not the real library).
package net.openid.appauth;

import android.net.Uri;

public class h_2 {
    public final Uri authEndpoint, tokenEndpoint;

    public h_2(Uri authEndpoint, Uri tokenEndpoint) { this.authEndpoint = authEndpoint; this.tokenEndpoint = tokenEndpoint; }
}
