package com.eo.analytics

/**
 * Implemented by an Application that uses AppsFlyer; appsflyerId is its dev key.
 */
interface AppsflyerApplication {
    val appsflyerId: String
}
