// Stand-in for AppAuth's authorization response (not the real library), read from the redirect
// `<package>:/oauth2callback?code=...&state=...`.
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

public class AuthorizationResponse {
    public final AuthorizationRequest request;
    public final String code;

    AuthorizationResponse(AuthorizationRequest request, String code) { this.request = request; this.code = code; }

    /** Null without a code, or when the state answers no request started through AuthorizationService.c. */
    public static AuthorizationResponse d(Intent intent) {
        Uri data = intent.getData();
        if (data == null || data.isOpaque()) return null;
        String code = data.getQueryParameter("code"), state = data.getQueryParameter("state");
        AuthorizationRequest request = state == null ? null : AuthorizationService.issued.get(state);
        return code == null || request == null ? null : new AuthorizationResponse(request, code);
    }

    /** The code exchange for the token endpoint. */
    public TokenRequest b() { return new TokenRequest(request, code); }
}
