package com.eo.android_utils.messages;

/**
 * Implemented by the host Application: tells which mobile services the device has, and the user
 * agent the app reports.
 */
public interface MobileServicesApplication {
    boolean isGooglePlayServicesAvailable();

    boolean isHuaweiServicesAvailable();

    String getUserAgent();
}
