// Stand-in for the Facebook SDK's app events logger, AppEventsLogger (not the real SDK): events, purchases and
// the activate flag are kept in public static fields.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    public record Event(String name, Bundle params) {}
    public record Purchase(BigDecimal amount, Currency currency) {}

    public static volatile boolean activated;
    public static final List<Event> events = new CopyOnWriteArrayList<>();
    public static final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    public static void activateApp(Application a) { activated = true; }
    public static AppEventsLogger newLogger(Context c) { return new AppEventsLogger(); }

    public void logEvent(String name, Bundle params) { events.add(new Event(name, params == null ? null : new Bundle(params))); }
    public void logPurchase(BigDecimal amount, Currency currency) { purchases.add(new Purchase(amount, currency)); }
}
