// Stand-in for the Facebook SDK's login result (not the real SDK): access token (m()) and optional JWT (a()).
package com.facebook.login;

public class LoginResult {
    public static final class Token {
        private final String value;
        Token(String value) { this.value = value; }
        public String m() { return value; }
        public String a() { return value; }
    }

    private final Token access, auth;

    public LoginResult(String accessToken, String idToken) {
        access = new Token(accessToken);
        auth = idToken == null ? null : new Token(idToken);
    }

    public Token a() { return access; }
    public Token b() { return auth; }
}
