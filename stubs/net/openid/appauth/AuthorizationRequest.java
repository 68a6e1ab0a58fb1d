// Stand-in for AppAuth's AuthorizationRequest (not the real library); the state is generated per request.
package net.openid.appauth;

import android.net.Uri;
import java.util.UUID;

public class AuthorizationRequest {
    public AuthorizationServiceConfiguration configuration;
    public String clientId, responseType, scope, state = UUID.randomUUID().toString();
    public Uri redirectUri;

    /** The authorization page. */
    public Uri toUri() {
        // No PKCE code_challenge or nonce is added, whereas AppAuth's builder generates a code
        // verifier by default and sends its challenge.
        Uri.Builder u = configuration.authorizationEndpoint.buildUpon().appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType).appendQueryParameter("redirect_uri", redirectUri.toString());
        if (scope != null) u.appendQueryParameter("scope", scope);
        return u.appendQueryParameter("state", state).build();
    }

    public static class Builder {
        private final AuthorizationRequest r = new AuthorizationRequest();

        public Builder(AuthorizationServiceConfiguration config, String clientId, String responseType, Uri redirectUri) {
            r.configuration = config; r.clientId = clientId; r.responseType = responseType; r.redirectUri = redirectUri;
        }

        public Builder setScope(String scope) { r.scope = scope; return this; }
        public AuthorizationRequest build() { return r; }
    }
}
