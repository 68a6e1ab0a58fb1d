/*
 * Mutable holder for the latest AppsFlyer conversion JSON and deep link, plus optional callbacks
 * run when they arrive.
 */
package com.eo.analytics

class EoAnalyticsManagerDataContainer {
    var appsflyerConversionData: String? = null
    var onConversionDataSuccessCallback: ((Map<String, Any>) -> Unit)? = null

    var appsflyerDeeplink: String? = null
    var onDeeplinking: ((String) -> Unit)? = null
}
