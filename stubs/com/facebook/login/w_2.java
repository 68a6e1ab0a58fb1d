// Stand-in for the Facebook SDK's login manager (not the real SDK). k() starts the login screen for REQUEST_CODE;
// its answer (RESULT_CANCELED, an "error" extra, or "access_token" / optional "id_token") comes back as that
// activity result through the callback manager registered with p().
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Collection;
import w4.i_2;
import w4.k_2;
import w4.n_2;

public class w_2 {
    public static final int REQUEST_CODE = 0xFB00;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final Companion j = new Companion();
    private static final w_2 INSTANCE = new w_2();

    public static final class Companion { public w_2 c() { return INSTANCE; } }

    public void l() { }

    public void k(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void p(i_2 manager, k_2<x_2> callback) {
        ((i_2.a_2) manager).handlers.put(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED || data == null) callback.onCancel();
            else if (data.hasExtra("error")) callback.onError(new n_2(data.getStringExtra("error")));
            else callback.onSuccess(new x_2(data.getStringExtra("access_token"), data.getStringExtra("id_token")));
        });
    }

    public void w(i_2 manager) { ((i_2.a_2) manager).handlers.remove(REQUEST_CODE); }
}
