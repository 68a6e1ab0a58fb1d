// Stand-in for the Facebook SDK's LoginResult (not the real SDK): access token and optional JWT (authentication
// token), each read with getToken().
package com.facebook.login;

public class LoginResult {
    public static final class Token {
        private final String value;
        Token(String value) { this.value = value; }
        public String getToken() { return value; }
    }

    private final Token access, auth;

    public LoginResult(String accessToken, String idToken) {
        access = new Token(accessToken);
        auth = idToken == null ? null : new Token(idToken);
    }

    public Token getAccessToken() { return access; }
    public Token getAuthenticationToken() { return auth; }
}
