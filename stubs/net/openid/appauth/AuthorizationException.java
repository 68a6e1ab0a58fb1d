// Stand-in for AppAuth's AuthorizationException (not the real library).
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

public class AuthorizationException extends Exception {
    public AuthorizationException(String error) { super(error); }

    /** From the redirect's `error` query parameter, else null. */
    public static AuthorizationException fromIntent(Intent intent) {
        Uri data = intent.getData();
        String error = data == null || data.isOpaque() ? null : data.getQueryParameter("error");
        return error == null ? null : new AuthorizationException(error);
    }
}
