// Stand-in for the AppsFlyer SDK (not the real SDK). What the app sets and logs is kept in public fields; conversion
// data and deep links come only from AppsFlyer's server, so a test delivers them through the registered listeners.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import com.appsflyer.deeplink.DeepLinkListener;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    public record Event(String name, Map<String, Object> values) {}

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    public volatile DeepLinkListener deepLinkListener;
    public volatile AppsFlyerConversionListener conversionListener;
    public volatile String devKey, uninstallToken, outOfStore;
    public volatile boolean started, debugLog;
    public final List<Event> events = new CopyOnWriteArrayList<>();

    public static AppsFlyerLib getInstance() { return INSTANCE; }
    public void subscribeForDeepLink(DeepLinkListener l) { deepLinkListener = l; }
    public void setDebugLog(boolean debug) { debugLog = debug; }
    public void init(String key, AppsFlyerConversionListener l, Context c) { devKey = key; conversionListener = l; }
    public void start(Context c) { getAppsFlyerUID(c); started = true; }
    public void setOutOfStore(String store) { outOfStore = store; }
    public void updateServerUninstallToken(Context c, String token) { uninstallToken = token; }
    public void logEvent(Context c, String name, Map<String, Object> values) {
        events.add(new Event(name, values == null ? null : new HashMap<>(values)));
    }

    /** Generated once, kept in the app's SharedPreferences. */
    public synchronized String getAppsFlyerUID(Context c) {
        SharedPreferences p = c.getApplicationContext().getSharedPreferences("appsflyer_stand_in", Context.MODE_PRIVATE);
        String uid = p.getString("uid", null);
        if (uid == null) p.edit().putString("uid", uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong())).commit();
        return uid;
    }
}
