// Stand-in for AppAuth's authorization response (not the real library), read from the redirect
// `<package>:/oauth2callback?code=...&state=...`.
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

public class f_2 {
    public final e_2 request;
    public final String code;

    f_2(e_2 request, String code) { this.request = request; this.code = code; }

    /** Null without a code, or when the state answers no request started through g_2.c. */
    public static f_2 d(Intent intent) {
        Uri data = intent.getData();
        if (data == null || data.isOpaque()) return null;
        String code = data.getQueryParameter("code"), state = data.getQueryParameter("state");
        e_2 request = state == null ? null : g_2.issued.get(state);
        return code == null || request == null ? null : new f_2(request, code);
    }

    /** The code exchange for the token endpoint. */
    public i_2 b() { return new i_2(request, code); }
}
