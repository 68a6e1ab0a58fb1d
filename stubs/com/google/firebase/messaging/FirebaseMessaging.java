// Stand-in for Firebase Messaging (not the real SDK): the token is a SHA-256 hex of the installation id.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.c_2;
import java.security.MessageDigest;
import java.util.HexFormat;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging n() { return INSTANCE; }

    public Task<String> q() {
        return c_2.p().getId().onSuccessTask(id ->
            Tasks.forResult(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((id + ":fcm").getBytes()))));
    }
}
