package com.eo.analytics

/**
 * Implemented by an Application that uses the Facebook SDK.
 */
interface FacebookApplication {
    val facebookAppId: String
}
