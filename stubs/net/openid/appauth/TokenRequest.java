// Stand-in for AppAuth's TokenRequest (not the real library): an authorization_code exchange.
package net.openid.appauth;

public class TokenRequest {
    public final AuthorizationRequest authorization;
    public final String authorizationCode;

    TokenRequest(AuthorizationRequest authorization, String code) { this.authorization = authorization; this.authorizationCode = code; }
}
