// Stand-in for AppAuth's token response (not the real library), built by a test playing the token endpoint.
package net.openid.appauth;

public class j_2 {
    /** The access token. */
    public final String c;

    public j_2(String accessToken) { c = accessToken; }
}
