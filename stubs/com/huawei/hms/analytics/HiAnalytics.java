// Stand-in for HMS Analytics (not the real SDK): logged events are kept in `events` for tests.
package com.huawei.hms.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HiAnalytics {
    public record Event(String name, Bundle params) {}
    public static final List<Event> events = new CopyOnWriteArrayList<>();

    public static Instance getInstance(Context context) { return new Instance(); }

    public static final class Instance {
        public void onEvent(String name, Bundle params) { events.add(new Event(name, params == null ? null : new Bundle(params))); }
    }
}
