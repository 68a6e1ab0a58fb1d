// Stand-in for Play services' UserRecoverableAuthException (not the real SDK).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
    private final Intent intent;

    public UserRecoverableAuthException(Intent intent) { super("User consent needed"); this.intent = intent; }

    /** The consent Intent to start. */
    public Intent getIntent() { return intent; }
}
