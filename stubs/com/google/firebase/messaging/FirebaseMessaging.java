// Stand-in for Firebase Messaging (not the real SDK): the token is a SHA-256 hex of the installation id.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.j_2;
import com.google.firebase.installations.c_2;
import java.security.MessageDigest;
import java.util.HexFormat;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging n() { return INSTANCE; }

    public j_2<String> q() {
        j_2<String> t = new j_2<>();
        c_2.p().getId().g(id -> {
            try {
                t.setResult(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((id + ":fcm").getBytes())));
            } catch (Exception e) { t.setException(e); }
        }).e(t::setException);
        return t;
    }
}
