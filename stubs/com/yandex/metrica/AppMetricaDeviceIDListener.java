// Stand-in for the Yandex AppMetrica SDK's device id listener (not the real SDK).
package com.yandex.metrica;

public interface AppMetricaDeviceIDListener {
    enum Reason { UNKNOWN, NOT_ACTIVATED }
    void onLoaded(String deviceId);
    void onError(Reason reason);
}
