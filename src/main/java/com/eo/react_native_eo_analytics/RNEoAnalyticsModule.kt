/*
 * Exposes EoAnalyticsManager to JavaScript as the React Native module RNEoAnalytics. Construction
 * creates a manager and installs callbacks in the shared data container. These turn AppsFlyer
 * conversion and deep-link arrivals into device events, but events go out only after initialize
 * has stored the context in sContext. Getter methods resolve a Promise from the manager's
 * callbacks, turning result objects into WritableMaps and missing numbers into 0.0. Send methods
 * forward ReadableMaps as hash maps. The cached AppsFlyer values can also be read or cleared
 * directly from JavaScript.
 */
package com.eo.react_native_eo_analytics

import android.os.Bundle
import com.eo.analytics.EoAnalyticsManager
import com.eo.analytics.Utils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class RNEoAnalyticsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * The group name attached to every error sent through reportErrorAppmetrica.
         */
        const val ERROR_GROUP_APPMETRICA = "Typescript"
        /**
         * Device event names that JavaScript listeners subscribe to.
         */
        const val ON_APPSFLYER_DEEPLINK = "onAppsflyerDeeplink"
        const val ON_APPSFLYER_CONVERSION_DATA = "onAppsflyerConversionData"
    }

    /**
     * Null until initialize runs, and while null emit drops events.
     */
    var sContext: ReactApplicationContext? = null

    private val mAnalyticsManager: EoAnalyticsManager

    init {
        mAnalyticsManager = EoAnalyticsManager(reactContext)
        // dataContainer is shared, so a later module instance replaces these callbacks. The
        // payload is the stored JSON string, not the raw map. An event dropped before initialize
        // can still be read with getAppsflyerConversionData.
        EoAnalyticsManager.dataContainer.onConversionDataSuccessCallback = { conversionData ->
            val args: WritableMap
            args = Arguments.createMap()
            args.putString("data", EoAnalyticsManager.dataContainer.appsflyerConversionData)
            emit(ON_APPSFLYER_CONVERSION_DATA, args)
        }
        // Like the conversion callback, this sends the stored deep link value under the data key.
        EoAnalyticsManager.dataContainer.onDeeplinking = { deeplink ->
            val args: WritableMap
            args = Arguments.createMap()
            args.putString("data", EoAnalyticsManager.dataContainer.appsflyerDeeplink)
            emit(ON_APPSFLYER_DEEPLINK, args)
        }
    }

    override fun getName(): String {
        return "RNEoAnalytics"
    }

    override fun initialize() {
        sContext = reactContext
        super.initialize()
    }

    fun emit(name: String, args: WritableMap?) {
        // A local copy of the mutable property allows the null check to smart-cast it.
        val sContext: ReactContext? = sContext
        if (sContext != null) {
            sContext
                .getJSModule<DeviceEventManagerModule.RCTDeviceEventEmitter>(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
                )
                ?.emit(name, args)
        }
    }

    @ReactMethod
    fun getAdvertisingId(cb: Promise) {
        mAnalyticsManager.getAdvertisingId { advertisingId ->
            cb.resolve(advertisingId)
        }
    }

    @ReactMethod
    fun getAppsflyerId(cb: Promise) {
        return mAnalyticsManager.getAppsflyerId { id ->
            cb.resolve(id)
        }
    }

    @ReactMethod
    fun getAppmetricaAppId(cb: Promise) {
        mAnalyticsManager.getAppmetricaId { appId ->
            cb.resolve(appId)
        }
    }

    @ReactMethod
    fun getAppmetricaDeviceId(cb: Promise) {
        mAnalyticsManager.getAppmetricaDeviceId { deviceId ->
            cb.resolve(deviceId)
        }
    }

    @ReactMethod
    fun getFirebaseAnalyticsAppInstanceId(cb: Promise) {
        mAnalyticsManager.getAppInstanceId { appInstanceId ->
            cb.resolve(appInstanceId)
        }
    }

    @ReactMethod
    fun getFirebaseInstallationId(cb: Promise) {
        mAnalyticsManager.getFirebaseInstallationId { installationId ->
            cb.resolve(installationId)
        }
    }

    @ReactMethod
    fun getFirebaseSessionId(cb: Promise) {
        // A session id is passed to JavaScript as a Double, and null resolves as null.
        mAnalyticsManager.getFirebaseSessionId { sessionId ->
            cb.resolve(sessionId?.toDouble())
        }
    }

    @ReactMethod
    fun getFCMToken(cb: Promise) {
        mAnalyticsManager.getFCMToken { token ->
            cb.resolve(token)
        }
    }

    @ReactMethod
    fun getHMSToken(cb: Promise) {
        mAnalyticsManager.getHMSToken { token ->
            cb.resolve(token)
        }
    }

    @ReactMethod
    fun getAppsflyerConversionData(cb: Promise) {
        // Resolves null if no conversion data has arrived yet or after
        // resetAppsflyerConversionData.
        cb.resolve(EoAnalyticsManager.dataContainer.appsflyerConversionData)
    }

    @ReactMethod
    fun resetAppsflyerConversionData() {
        // Later reads resolve null until AppsFlyer delivers new conversion data.
        EoAnalyticsManager.dataContainer.appsflyerConversionData = null
    }

    @ReactMethod
    fun getAppsflyerDeeplink(cb: Promise) {
        cb.resolve(EoAnalyticsManager.dataContainer.appsflyerDeeplink)
    }

    @ReactMethod
    fun resetAppsflyerDeeplink() {
        EoAnalyticsManager.dataContainer.appsflyerDeeplink = null
    }

    @ReactMethod
    fun getFBDeferredAppLinkData(cb: Promise) {
        mAnalyticsManager.getFBDeferredAppLinkData { appLinkData ->
            val args: WritableMap
            args = Arguments.createMap()
            // When appLinkData has length zero, the resolved map is empty with no data key.
            // Otherwise data holds its string form.
            if (appLinkData.length() != 0) {
                args.putString("data", appLinkData.toString())
            }
            cb.resolve(args)
        }
    }

    @ReactMethod
    fun getGoogleInstallReferrerData(cb: Promise) {
        mAnalyticsManager.getInstallReferrerData { installReferrerData ->
            if (installReferrerData == null) {
                cb.resolve(null)
            } else {
                val o = Arguments.createMap()
                // A missing time becomes 0.0, and a missing instantExperienceLaunched becomes
                // false. For example, a null referrerClickTime is sent as 0.0.
                o.putDouble(
                    "appInstallTime",
                    installReferrerData.appInstallTime?.toDouble() ?: 0.0
                )
                o.putDouble(
                    "referrerClickTime",
                    installReferrerData.referrerClickTime?.toDouble() ?: 0.0
                )
                o.putBoolean(
                    "instantExperienceLaunched",
                    installReferrerData.instantExperienceLaunched == true
                )
                o.putString("referrerUrl", installReferrerData.referrerUrl)
                cb.resolve(o)
            }
        }
    }

    @ReactMethod
    fun getGoogleDeferredDeeplink(cb: Promise) {
        mAnalyticsManager.getGoogleDeferredDeeplink { appLinkData ->
            if (appLinkData == null) {
                cb.resolve(null)
            } else {
                val o = Arguments.createMap()
                o.putString("deeplink", appLinkData.deeplink)
                // A null timestamp is sent as 0.0, while a null deeplink stays null.
                o.putDouble("ts", appLinkData.ts?.toDouble() ?: 0.0)
                cb.resolve(o)
            }
        }
    }

    /**
     * A blocking synchronous method, so JavaScript gets the string as a return value rather than
     * through a Promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getInstallerPackageName(): String {
        return EoAnalyticsManager.getInstallerPackageName(reactContext)
    }

    @ReactMethod
    fun sendEvent(eventName: String, params: ReadableMap?) {
        mAnalyticsManager.sendEvent(eventName, params?.toHashMap())
    }

    @ReactMethod
    fun setUserId(userId: String?) {
        mAnalyticsManager.setUserId(userId)
    }

    /**
     * The email argument is accepted and ignored.
     */
    @ReactMethod
    fun setUserEmail(email: String?) {
    }

    @ReactMethod
    fun setUserProperties(params: ReadableMap?) {
        val userProperties: MutableMap<String, String> = HashMap()
        // Only string values are kept. For example, {plan: "pro", age: 30} becomes {plan: "pro"}.
        params?.toHashMap()?.entries
            ?.filter { pair -> pair.value is String }
            ?.map { pair -> pair.key to pair.value as String }
            ?.toMap()?.forEach { (key, value) ->
                userProperties[key] = value
            }

        // If no string values remain, or params is null, the manager is not called at all.
        if (userProperties.keys.size > 0) {
            mAnalyticsManager.setUserProperties(userProperties)
        }
    }

    @ReactMethod
    fun setDefaultEventParameters(params: ReadableMap?) {
        val defaultEventParameters = Bundle()
        // Uses the same string-only filter as setUserProperties. The difference is that the Bundle
        // is always passed on, even when it is empty.
        params?.toHashMap()?.entries
            ?.filter { pair -> pair.value is String }
            ?.map { pair -> pair.key to pair.value as String }?.toMap()
            ?.forEach { (key, value) ->
                defaultEventParameters.putString(key, value)
            }
        mAnalyticsManager.setDefaultEventParameters(defaultEventParameters)
    }

    @ReactMethod
    fun sendEventToAppmetrica(eventName: String, params: ReadableMap?) {
        return mAnalyticsManager.sendEventToAppmetrica(eventName, params?.toHashMap())
    }

    @ReactMethod
    fun reportErrorAppmetrica(errorMessage: String) {
        return mAnalyticsManager.sendErrorToAppmetrica(ERROR_GROUP_APPMETRICA, errorMessage)
    }

    @ReactMethod
    fun sendEventToFacebook(eventName: String, params: ReadableMap?) {
        return mAnalyticsManager.sendEventToFacebook(eventName, params?.toHashMap())
    }

    @ReactMethod
    fun sendEventToFirebase(eventName: String, params: ReadableMap?) {
        // Dots become double underscores, so "screen.open" is sent as "screen__open". Play
        // services take precedence over Huawei, and with neither the event is dropped.
        return if (Utils.isPlayServicesAvailable(reactApplicationContext)) {
            mAnalyticsManager.sendEventToFirebase(
                eventName.replace(".", "__"),
                params?.toHashMap()
            )
        } else if (Utils.isHuaweiServicesAvailable(reactApplicationContext)) {
            mAnalyticsManager.sendEventToHuawei(
                eventName.replace(
                    ".",
                    "__"
                ), params?.toHashMap()
            )
        } else {
            // no mobile services
        }
    }

    @ReactMethod
    fun sendEventToAppsflyer(eventName: String, params: ReadableMap?) {
        return mAnalyticsManager.sendEventToAppsflyer(eventName, params?.toHashMap())
    }

    @ReactMethod
    fun logFacebookPurchase(amount: String, currencyName: String) {
        // The amount goes to Facebook as a String here, while logFirebasePurchase takes a Double.
        return mAnalyticsManager.logFacebookPurchase(amount, currencyName)
    }

    @ReactMethod
    fun logFirebasePurchase(amount: Double, currencyName: String) {
        return mAnalyticsManager.logFirebasePurchase(amount, currencyName)
    }

    @ReactMethod
    fun setAppsflyerOutOfStore(name: String) {
        // No-op on Android
    }
}
