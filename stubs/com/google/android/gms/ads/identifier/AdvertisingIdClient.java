// Stand-in for Play services' advertising id client (not the real SDK): the id is kept in the app's
// prefs; throws without Play services or on the main thread, as the real one does.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static synchronized Info getAdvertisingIdInfo(Context c) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Called on the main thread");
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) != ConnectionResult.SUCCESS) {
            throw new IOException("Play services not available");
        }
        var p = c.getSharedPreferences("gms.ads.standin", 0);
        String id = p.getString("adid", null);
        if (id == null) p.edit().putString("adid", id = UUID.randomUUID().toString()).apply();
        return new Info(id);
    }

    public static class Info {
        private final String id;
        Info(String id) { this.id = id; }
        public String getId() { return id; }
    }
}
