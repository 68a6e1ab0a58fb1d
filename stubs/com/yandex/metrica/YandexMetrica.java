// Stand-in for the Yandex AppMetrica SDK (not the real SDK): the device id is generated once at activation and
// kept in the app's SharedPreferences; reported events and errors are kept in public fields.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class YandexMetrica {
    public record Event(String name, Map<String, Object> params) {}
    public record ErrorReport(String group, String text) {}

    public static volatile String apiKey, deviceId;
    public static volatile boolean autoTracking;
    public static final List<Event> events = new CopyOnWriteArrayList<>();
    public static final List<ErrorReport> errors = new CopyOnWriteArrayList<>();

    /**
     * The config is read only for its API key, and nothing is sent; the real SDK starts its
     * reporting here.
     */
    public static synchronized void activate(Context c, YandexMetricaConfig config) {
        SharedPreferences p = c.getApplicationContext().getSharedPreferences("appmetrica_stand_in", Context.MODE_PRIVATE);
        String id = p.getString("device_id", null);
        if (id == null) p.edit().putString("device_id", id = UUID.randomUUID().toString().replace("-", "")).commit();
        deviceId = id;
        apiKey = config.apiKey;
    }

    /**
     * The Application is ignored and only a flag is set, whereas the real SDK registers activity
     * lifecycle callbacks to report activity starts.
     */
    public static void enableActivityAutoTracking(Application a) { autoTracking = true; }

    public static void requestAppMetricaDeviceID(AppMetricaDeviceIDListener l) {
        String id = deviceId;
        if (id == null) l.onError(AppMetricaDeviceIDListener.Reason.NOT_ACTIVATED); else l.onLoaded(id);
    }

    public static void reportError(String group, String text) { errors.add(new ErrorReport(group, text)); }
    public static void reportEvent(String name, Map<String, Object> params) {
        events.add(new Event(name, params == null ? null : new HashMap<>(params)));
    }
}
