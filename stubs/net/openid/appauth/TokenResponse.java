// Stand-in for AppAuth's token response (not the real library), built by a test playing the token endpoint.
package net.openid.appauth;

public class TokenResponse {
    /** The access token. */
    public final String c;

    public TokenResponse(String accessToken) { c = accessToken; }
}
