// Stand-in for AppAuth's TokenResponse (not the real library), built by a test playing the token endpoint.
package net.openid.appauth;

public class TokenResponse {
    public final String accessToken;

    public TokenResponse(String accessToken) { this.accessToken = accessToken; }
}
