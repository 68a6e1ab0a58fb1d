// Stand-in for AppAuth's AuthorizationResponse (not the real library), read from the redirect
// `<package>:/oauth2callback?code=...&state=...`.
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

public class AuthorizationResponse {
    public final AuthorizationRequest request;
    public final String authorizationCode;

    AuthorizationResponse(AuthorizationRequest request, String code) { this.request = request; this.authorizationCode = code; }

    /** Null without a code, or when the state answers no request started through AuthorizationService.getAuthorizationRequestIntent. */
    public static AuthorizationResponse fromIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null || data.isOpaque()) return null;
        String code = data.getQueryParameter("code"), state = data.getQueryParameter("state");
        AuthorizationRequest request = state == null ? null : AuthorizationService.issued.get(state);
        return code == null || request == null ? null : new AuthorizationResponse(request, code);
    }

    /** The code exchange for the token endpoint. */
    public TokenRequest createTokenExchangeRequest() { return new TokenRequest(request, authorizationCode); }
}
