// Stand-in for Firebase Analytics (not the real SDK): instance id kept in the app's prefs,
// what the app logs or sets kept in public fields.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps what the app logs or sets in public static fields, and serves an instance id stored in the
 * app's prefs; tasks fail without Play services.
 */
public class FirebaseAnalytics {
    public static final List<Map.Entry<String, Bundle>> events = new CopyOnWriteArrayList<>();
    public static final Map<String, String> userProperties = Collections.synchronizedMap(new LinkedHashMap<>());
    public static volatile Bundle defaultParams;
    public static volatile String userId;
    /**
     * Fixed in seconds when the class loads, so every call returns the same session id, unlike
     * Firebase, which starts a new session after inactivity.
     */
    private static final long SESSION = System.currentTimeMillis() / 1000;
    private static FirebaseAnalytics instance;
    private final Context context;

    private FirebaseAnalytics(Context c) { context = c; }

    public static synchronized FirebaseAnalytics getInstance(Context c) {
        if (instance == null || instance.context != c.getApplicationContext()) instance = new FirebaseAnalytics(c.getApplicationContext());
        return instance;
    }

    public synchronized Task<String> getAppInstanceId() {
        if (!gms()) return fail();
        var p = context.getSharedPreferences("firebase.standin", 0);
        String id = p.getString("app_instance_id", null);
        if (id == null) p.edit().putString("app_instance_id", id = UUID.randomUUID().toString().replace("-", "")).apply();
        return Tasks.forResult(id);
    }

    public Task<Long> getSessionId() { return gms() ? Tasks.forResult(SESSION) : fail(); }
    public void logEvent(String name, Bundle params) { events.add(new AbstractMap.SimpleImmutableEntry<>(name, params)); }
    public void setDefaultEventParameters(Bundle params) { defaultParams = params; }
    public void setUserId(String id) { userId = id; }
    public void setUserProperty(String name, String value) { userProperties.put(name, value); }

    private static <T> Task<T> fail() { return Tasks.forException(new IllegalStateException("Play services not available")); }

    private boolean gms() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
