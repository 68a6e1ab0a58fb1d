// Stand-in for AppAuth's token request (not the real library): an authorization_code exchange.
package net.openid.appauth;

public class TokenRequest {
    public final AuthorizationRequest authorization;
    public final String code;

    TokenRequest(AuthorizationRequest authorization, String code) { this.authorization = authorization; this.code = code; }
}
