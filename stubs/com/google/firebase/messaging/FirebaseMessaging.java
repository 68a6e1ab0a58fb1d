// Stand-in for Firebase Messaging (not the real SDK): the token is a SHA-256 hex of the installation id.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import java.security.MessageDigest;
import java.util.HexFormat;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        return FirebaseInstallations.getInstance().getId().onSuccessTask(id ->
            Tasks.forResult(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((id + ":fcm").getBytes()))));
    }
}
