// Stand-in for Play services' GoogleAuthUtil (not the real SDK): asks the platform AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import java.io.IOException;

public class GoogleAuthUtil {
    /** The token; UserRecoverableAuthException with the consent Intent when the user must approve; IOException otherwise. */
    public static String getToken(Context context, Account account, String scope) throws IOException, AccountsException, UserRecoverableAuthException {
        if (context == null) throw new IOException("No context");
        Bundle r = AccountManager.get(context).getAuthToken(account, scope, null, false, null, null).getResult();
        if (r.getString(AccountManager.KEY_AUTHTOKEN) != null) return r.getString(AccountManager.KEY_AUTHTOKEN);
        Intent consent = r.getParcelable(AccountManager.KEY_INTENT);
        if (consent != null) throw new UserRecoverableAuthException(consent);
        throw new IOException("No auth token for " + account.name);
    }
}
