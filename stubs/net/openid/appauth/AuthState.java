// Stand-in for AppAuth's AuthState (not the real library).
package net.openid.appauth;

public class AuthState {
    public AuthorizationResponse authorization;
    public TokenResponse token;
    public AuthorizationException error;

    public AuthState(AuthorizationResponse response, AuthorizationException error) {
        if ((response == null) == (error == null)) throw new IllegalArgumentException("exactly one of authResponse or authError should be non-null");
        authorization = response;
        this.error = error;
    }

    /**
     * Unlike AppAuth's update, which requires exactly one non-null argument, both are stored as
     * given.
     */
    public void update(TokenResponse response, AuthorizationException error) { token = response; this.error = error; }
}
