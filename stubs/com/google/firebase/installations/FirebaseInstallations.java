// Stand-in for Firebase Installations (not the real SDK): the id is generated once and kept in
// the app's prefs; without Play services the task fails.
package com.google.firebase.installations;

import android.app.ActivityThread;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() { return INSTANCE; }

    public synchronized Task<String> getId() {
        var app = ActivityThread.currentApplication();
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) != ConnectionResult.SUCCESS) {
            return Tasks.forException(new IllegalStateException("Play services not available"));
        }
        var p = app.getSharedPreferences("firebase.standin", 0);
        String id = p.getString("fid", null);
        if (id == null) p.edit().putString("fid", id = UUID.randomUUID().toString()).apply();
        return Tasks.forResult(id);
    }
}
