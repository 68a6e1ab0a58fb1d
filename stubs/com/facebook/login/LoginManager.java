// Stand-in for the Facebook SDK's LoginManager (not the real SDK). logInWithReadPermissions() starts the login
// screen for REQUEST_CODE; its answer (RESULT_CANCELED, an "error" extra, or "access_token" / optional "id_token")
// comes back as that activity result through the callback manager registered with registerCallback().
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xFB00;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() { return INSTANCE; }

    public void logOut() { }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) manager).handlers.put(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED || data == null) callback.onCancel();
            else if (data.hasExtra("error")) callback.onError(new FacebookException(data.getStringExtra("error")));
            else callback.onSuccess(new LoginResult(data.getStringExtra("access_token"), data.getStringExtra("id_token")));
        });
    }

    public void unregisterCallback(CallbackManager manager) { ((CallbackManager.Impl) manager).handlers.remove(REQUEST_CODE); }
}
