package com.eo.analytics

/**
 * Implemented by an Application that uses AppMetrica; AnalyticsProvider activates it with these.
 */
interface AppmetricaApplication {
    val appmetricaAppId: String
    val appmetricaKey: String
}
