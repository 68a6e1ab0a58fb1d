// Stand-in for AppAuth's auth state (not the real library).
package net.openid.appauth;

public class c_2 {
    public f_2 authorization;
    public j_2 token;
    public d_2 error;

    public c_2(f_2 response, d_2 error) {
        if ((response == null) == (error == null)) throw new IllegalArgumentException("exactly one of authResponse or authError should be non-null");
        authorization = response;
        this.error = error;
    }

    public void b(j_2 response, d_2 error) { token = response; this.error = error; }
}
