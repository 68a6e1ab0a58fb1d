// Stand-in for AppAuth's token request (not the real library): an authorization_code exchange.
package net.openid.appauth;

public class i_2 {
    public final e_2 authorization;
    public final String code;

    i_2(e_2 authorization, String code) { this.authorization = authorization; this.code = code; }
}
