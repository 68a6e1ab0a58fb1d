// Stand-in for the Yandex AppMetrica push SDK (not the real SDK): records that push was initialised.
package com.yandex.metrica.push;

import android.content.Context;

public final class YandexMetricaPush {
    public static volatile boolean initialized;
    public static void init(Context context) { initialized = true; }
}
