package com.eo.react_native_eo_social_login

/**
 * Implemented by an Application that supplies the OAuth client id for Google login without Play
 * services.
 */
interface ClientIdApplication {
    fun getClientId(): String
}
