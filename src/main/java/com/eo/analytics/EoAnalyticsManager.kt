/*
 * Wraps several analytics, attribution and push SDKs (Firebase, Huawei HMS, AppMetrica, AppsFlyer,
 * Facebook) behind one object built on a Context. Most getters are asynchronous: each hands one
 * value, or null on failure or missing services, to the caller's lambda, often from an SDK task
 * listener or a worker thread rather than the calling thread. Install-referrer lookup and event
 * routing choose a Huawei or Google path from availability checks in Utils or the application
 * class. Shared state is small: a Crashlytics handle set in init and used to record failures, a
 * Facebook logger, and the preferences and listener set used by the deferred deeplink wait.
 */
package com.eo.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.appsflyer.AppsFlyerLib
import com.eo.android_utils.messages.MobileServicesApplication
import com.facebook.appevents.AppEventsLogger
import com.facebook.applinks.AppLinkData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient as HuaweiInstallReferrerClient
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener as HuaweiInstallReferrerStateListener
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails as HuaweiReferrerDetails
import com.huawei.hms.analytics.HiAnalytics
import com.huawei.hms.common.ApiException
import com.yandex.metrica.AppMetricaDeviceIDListener
import com.yandex.metrica.YandexMetrica
import java.math.BigDecimal
import java.util.Currency
import org.json.JSONException
import org.json.JSONObject

/**
 * The context is kept for the object's lifetime; SDK calls receive either it or its
 * applicationContext.
 */
class EoAnalyticsManager(private var context: Context) {
    /**
     * Holds one referrer lookup; the timestamps are the seconds values the referrer APIs return,
     * and the Huawei path always sets instantExperienceLaunched to false.
     */
    class InstallReferrerData(var referrerUrl: String?, var referrerClickTime: Long?, var appInstallTime: Long?, var instantExperienceLaunched: Boolean?) {}
    /**
     * Deeplink and timestamp as read from preferences; ts is 0 when no timestamp was stored.
     */
    class GoogleDeferredDeeplinkData(var deeplink: String?, var ts: Long?) {}
    /**
     * Advertising-id lookups block, so getAdvertisingId runs this on its own thread and cb is
     * invoked on that thread, not the caller's.
     */
    class RNAdvertisingIdRunnable(private var context: Context, var cb: (String?) -> Unit) : Runnable {
        override fun run() {
            try {
                // Huawei's identifier client is used whenever HMS is available, even if Play
                // services are also present; otherwise Google's client is used.
                val adInfo: String? = if (Utils.isHuaweiServicesAvailable(context)) com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).id else com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).id
                cb(adInfo)
            } catch (e: Exception) {
                // Any failure, such as missing services, is reported as null, so the caller's
                // lambda still receives an answer.
                cb(null)
            }
        }
    }

    // Fields
    internal var crashlytics: FirebaseCrashlytics? = null
    /**
     * Created once per manager with the constructor context and reused by every Facebook purchase
     * and event call.
     */
    private val mFacebookLogger: AppEventsLogger = AppEventsLogger.newLogger(context)
    /**
     * Assigned only by getGoogleDeferredDeeplink, each call reopening the same named file; it
     * stays null until that method runs.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Strong references to deeplink listeners that are still waiting; each one removes itself when
     * it fires.
     */
    private val deepLinkListeners = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    companion object {
        // A single container shared by every manager instance through the companion.
        val dataContainer = EoAnalyticsManagerDataContainer()
        fun getInstallerPackageName(context: Context): String {
            // Below API 30 (R) the older getInstallerPackageName is used; from R on, the
            // initiating package from getInstallSourceInfo is used instead.
            val installerPackageNameRaw = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) context.packageManager.getInstallerPackageName(context.applicationContext.packageName) else context.packageManager.getInstallSourceInfo(context.applicationContext.packageName).initiatingPackageName
            // A null installer becomes "none"; the result is lowercased and every character
            // outside a-z and 0-9 becomes an underscore, so "com.android.vending" yields
            // "com_android_vending".
            return (installerPackageNameRaw ?: "none").lowercase().replace(Regex("[^a-z0-9]"), "_")
        }
    }

    /**
     * getInstance can throw when Firebase is not set up; the empty catch leaves crashlytics null,
     * and every later use goes through ?. so reporting is skipped.
     */
    init {
        try {
            crashlytics = FirebaseCrashlytics.getInstance()
        } catch (e: Exception) {
        }
    }

    /**
     * Reads the Play install referrer through the InstallReferrerClient service connection and
     * reports a filled InstallReferrerData or null.
     */
    private fun getGoogleInstallReferrerData(cb: (InstallReferrerData?) -> Unit) {
        val mReferrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(context.getApplicationContext()).build()
        // The result is delivered only once, then the connection is closed
        var callbackCalled: Boolean = false
        // The guard stops a disconnect that follows a finished setup from delivering a second
        // result; endConnection then releases the service binding.
        val callback: (InstallReferrerData?) -> Unit = { data: InstallReferrerData? ->
            if (!callbackCalled) {
                cb(data)
                callbackCalled = true
                mReferrerClient.endConnection()
            }
        }
        try {
            // startConnection returns immediately; the outcome arrives later in
            // onInstallReferrerSetupFinished or onInstallReferrerServiceDisconnected.
            mReferrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED"))
                            callback(null)
                        }
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                val response: ReferrerDetails = mReferrerClient.getInstallReferrer()
                                // Maps the referrer URL, click and install-begin seconds and the
                                // instant-app flag straight from ReferrerDetails.
                                callback(InstallReferrerData(response.getInstallReferrer(), response.getReferrerClickTimestampSeconds(), response.getInstallBeginTimestampSeconds(), response.getGooglePlayInstantParam()))
                            } catch (e: Exception) {
                                crashlytics?.recordException(e)
                                callback(null)
                            }
                        }
                        InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR"))
                            callback(null)
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED"))
                            callback(null)
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE"))
                            callback(null)
                        }
                        InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR"))
                            callback(null)
                        }
                    }
                }

                // If the service drops before setup reports, null is delivered; if a result was
                // already sent, the guard ignores this call.
                override fun onInstallReferrerServiceDisconnected() {
                    crashlytics?.recordException(Throwable("onInstallReferrerServiceDisconnected"))
                    callback(null)
                }
            })
        } catch (e: Exception) {
            // Catches failures thrown synchronously while starting the connection, so the caller
            // still gets null.
            crashlytics?.recordException(e)
            callback(null)
        }
    }

    /**
     * Same flow as the Google lookup, built on the Huawei referrer client and listener types.
     */
    private fun getHuaweiInstallReferrerData(cb: (InstallReferrerData?) -> Unit) {
        val mReferrerClient: HuaweiInstallReferrerClient = HuaweiInstallReferrerClient.newBuilder(context.getApplicationContext()).build()
        // The result is delivered only once, then the connection is closed
        var callbackCalled: Boolean = false
        val callback: (InstallReferrerData?) -> Unit = { data: InstallReferrerData? ->
            if (!callbackCalled) {
                cb(data)
                callbackCalled = true
                mReferrerClient.endConnection()
            }
        }
        try {
            val stateListener: HuaweiInstallReferrerStateListener = object : HuaweiInstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // Response codes are compared as plain integers; only 0 reads the referrer,
                    // and every other listed code records a Throwable carrying the label in its
                    // message and delivers null.
                    when (responseCode) {
                        2 -> {
                            crashlytics?.recordException(Throwable("Huawei InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED"))
                            callback(null)
                        }
                        0 -> {
                            try {
                                val response: HuaweiReferrerDetails = mReferrerClient.getInstallReferrer()
                                // Huawei referrer details give no instant-app flag, so false is
                                // stored.
                                callback(InstallReferrerData(response.getInstallReferrer(), response.getReferrerClickTimestampSeconds(), response.getInstallBeginTimestampSeconds(), false))
                            } catch (e: Exception) {
                                crashlytics?.recordException(e)
                                callback(null)
                            }
                        }
                        3 -> {
                            crashlytics?.recordException(Throwable("Huawei InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR"))
                            callback(null)
                        }
                        -1 -> {
                            crashlytics?.recordException(Throwable("Huawei InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED"))
                            callback(null)
                        }
                        1 -> {
                            crashlytics?.recordException(Throwable("Huawei InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE"))
                            callback(null)
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    crashlytics?.recordException(Throwable("Huawei onInstallReferrerServiceDisconnected"))
                    callback(null)
                }
            }
            // The listener is built first and then passed to startConnection, so a synchronous
            // throw here falls into the catch below.
            mReferrerClient.startConnection(stateListener)
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            callback(null)
        }
    }

    /**
     * Converts a params map to a Bundle; for example {"a": 1, "b": 2L, "": "x"} yields a Bundle
     * holding only a=1, because the empty key is skipped and Long is not among the handled types.
     */
    private fun hashMapToBundle(params: HashMap<String, Any?>?): Bundle {
        val bundle: Bundle = Bundle()
        params?.forEach { entry ->
            var key: String = entry.key
            // return@forEach skips only this entry, not the rest of the map.
            if (key.length == 0) return@forEach
            val value: Any? = entry.value
            // Only String, Int, Double, Float and Boolean are copied; null and any other type are
            // dropped without notice.
            if (value is String) bundle.putString(key, value) else if (value is Int) bundle.putInt(key, value) else if (value is Double) bundle.putDouble(key, value) else if (value is Float) bundle.putFloat(key, value) else if (value is Boolean) bundle.putBoolean(key, value)
        }
        return bundle
    }

    fun getAdvertisingId(cb: (String?) -> Unit) {
        // Starts a new thread on every call; nothing limits or reuses these threads.
        Thread(RNAdvertisingIdRunnable(context, cb)).start()
    }

    fun getAppInstanceId(cb: (String?) -> Unit) {
        // Without Play services the callback gets null at once and Firebase is never touched.
        if (!Utils.isPlayServicesAvailable(context)) {
            cb(null)
            return
        }
        try {
            // The id arrives through the task listeners; an exception from getInstance itself is
            // caught below.
            FirebaseAnalytics.getInstance(context).appInstanceId.addOnSuccessListener { appInstanceId ->
                cb(appInstanceId)
            }.addOnFailureListener { cb(null) }
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            e.printStackTrace()
            cb(null)
        }
    }

    fun getAppmetricaDeviceId(cb: (String?) -> Unit) {
        // The listener forwards the device id on load and null for any error reason.
        YandexMetrica.requestAppMetricaDeviceID(object : AppMetricaDeviceIDListener {
            override fun onLoaded(deviceId: String?) {
                cb(deviceId)
            }

            override fun onError(error: AppMetricaDeviceIDListener.Reason) {
                cb(null)
            }
        })
    }

    fun getAppmetricaId(cb: (String?) -> Unit) {
        // Answers synchronously with whatever AnalyticsProvider currently holds in
        // sAppmetricaAppId.
        cb(AnalyticsProvider.sAppmetricaAppId)
    }

    fun getAppsflyerId(cb: (String?) -> Unit) {
        try {
            // A synchronous call; any exception is recorded and turned into null.
            cb(AppsFlyerLib.getInstance().getAppsFlyerUID(context))
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            cb(null)
        }
    }

    /**
     * The callback always receives a JSONObject, empty when there is no deferred link, and each
     * key is present only when its field is non-null.
     */
    fun getFBDeferredAppLinkData(cb: (JSONObject) -> Unit) {
        AppLinkData.fetchDeferredAppLinkData(context.getApplicationContext()) { appLinkData ->
            val json: JSONObject = JSONObject()
            if (appLinkData?.targetUri != null) json.put("targetUri", appLinkData.targetUri.toString())
            if (appLinkData?.promotionCode != null) json.put("promotionCode", appLinkData.promotionCode)
            if (appLinkData?.ref != null) json.put("ref", appLinkData.ref)
            val bundle: Bundle? = appLinkData?.argumentBundle
            if (bundle != null) {
                val keys = bundle.keySet()
                val argumentBundleJson: JSONObject = JSONObject()
                for (key in keys) {
                    try {
                        // JSONObject.wrap turns bundle values into JSON-compatible forms; a key
                        // whose value put rejects is left out.
                        argumentBundleJson.put(key, JSONObject.wrap(bundle.get(key)))
                    } catch (ex: JSONException) {
                    }
                }
                // The arguments are nested under one key rather than merged into the top level.
                json.put("argumentBundle", argumentBundleJson)
            }
            cb(json)
        }
    }

    fun getFCMToken(cb: (String?) -> Unit) {
        try {
            // Without Play services the callback gets null and no token request is made.
            if (!Utils.isPlayServicesAvailable(context)) {
                cb(null)
                return
            }
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                AppsFlyerLib.getInstance().updateServerUninstallToken(context.getApplicationContext(), token)
                // The token is first handed to AppsFlyer for its uninstall tracking and only then
                // passed to the caller.
                cb(token)
            }.addOnFailureListener { cb(null) }
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            cb(null)
        }
    }

    fun getFirebaseInstallationId(cb: (String?) -> Unit) {
        // Same Play-services gate as the other Firebase getters.
        if (!Utils.isPlayServicesAvailable(context)) {
            cb(null)
            return
        }
        try {
            // The installation id comes through the task listeners; failure gives null.
            FirebaseInstallations.getInstance().getId().addOnSuccessListener { instanceId ->
                    cb(instanceId)
                }.addOnFailureListener { cb(null) }
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            e.printStackTrace()
            cb(null)
        }
    }

    // null or not supported
    fun getFirebaseSessionId(cb: (Long?) -> Unit) {
        if (!Utils.isPlayServicesAvailable(context)) {
            cb(null)
            return
        }
        try {
            // The session id is a Long delivered by the task; a failed task gives null.
            FirebaseAnalytics.getInstance(context).sessionId.addOnSuccessListener { sessionId ->
                cb(sessionId)
            }.addOnFailureListener { cb(null) }
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            e.printStackTrace()
            cb(null)
        }
    }

    fun getGoogleDeferredDeeplink(cb: (GoogleDeferredDeeplinkData?) -> Unit) {
        // Uses the preferences file named below; a deeplink already saved there is answered at
        // once.
        preferences = context.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE);
        var deeplink: String? = preferences?.getString("deeplink", null)
        // getLong falls back to 0 when no timestamp is stored.
        var cTime: Long? = preferences?.getLong("timestamp", 0)
        // Only a missing deeplink starts the wait; the timestamp value plays no part in that
        // choice.
        if (deeplink == null) {
            val listener: SharedPreferences.OnSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
                override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
                    if (key == "deeplink") {
                        deeplink = sharedPreferences.getString(key, null)
                        cTime = sharedPreferences.getLong("timestamp", 0)
                        // Removing the deeplink key also fires with that key, in which case the
                        // callback gets data whose deeplink is null.
                        cb(GoogleDeferredDeeplinkData(deeplink, cTime))
                        // The wait is one-shot: only the deeplink key ends it. A change to another
                        // key leaves it open.
                        deepLinkListeners.remove(this)
                        // Unregisters through the field, which a later call may have reassigned to
                        // another preferences instance.
                        preferences?.unregisterOnSharedPreferenceChangeListener(this)
                    }
                }
            }
            // SharedPreferences keeps listeners only weakly, so the set holds each waiting one
            // strongly until the change arrives.
            deepLinkListeners.add(listener)
            preferences?.registerOnSharedPreferenceChangeListener(listener)
        } else
            cb(GoogleDeferredDeeplinkData(deeplink,cTime))

    }

    /*
                                *
                                *  Check service availability: HuaweiServices
                                * */
    fun getHMSToken(cb: (String?) -> Unit) {
        // Without HMS the callback gets null at once and no thread is started.
        if (!Utils.isHuaweiServicesAvailable(context)) {
            cb(null)
            return
        }
        val runnable: Runnable = object : Runnable {
            override fun run() {
                try {
                    // Blocking token request keyed by the app id read from the AGConnect config
                    // key "client/app_id", which is why it runs on its own thread.
                    val pushToken: String? = HmsInstanceId.getInstance(context.getApplicationContext()).getToken(AGConnectServicesConfig.fromContext(context.getApplicationContext()).getString("client/app_id"), "HCM")
                    cb(pushToken)
                } catch (e: ApiException) {
                    crashlytics?.recordException(e)
                    e.printStackTrace()
                    // An ApiException is recorded and reported as null on the worker thread.
                    cb(null)
                }
            }
        }
        // The callback runs on this new thread, not the caller's.
        Thread(runnable).start()
    }

    fun getInstallReferrerData(cb: (InstallReferrerData?) -> Unit) {
        // HMS availability takes precedence, so a device with both services uses the Huawei
        // referrer path.
        if (Utils.isHuaweiServicesAvailable(context))
            getHuaweiInstallReferrerData(cb)
        else
            getGoogleInstallReferrerData(cb)
    }

    fun logFacebookPurchase(amount: String, currencyName: String) {
        try {
            // The amount string is parsed into a BigDecimal and currencyName looked up as a
            // currency code; a bad value throws, is recorded, and nothing is logged.
            mFacebookLogger.logPurchase(BigDecimal(amount), Currency.getInstance(currencyName))
        } catch (e: Throwable) {
            crashlytics?.recordException(e)
        }
    }

    fun logFirebasePurchase(amount: Double, currencyName: String) {
        // Logs a "purchase" event with "currency" and "value" parameters; unlike the Facebook
        // variant, nothing here catches errors.
        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle: Bundle = Bundle()
        bundle.putString("currency", currencyName)
        bundle.putDouble("value", amount)
        firebaseAnalytics.logEvent("purchase", bundle)
    }

    fun sendErrorToAppmetrica(group: String, text: String) {
        YandexMetrica.reportError(group, text)
    }

    fun sendEvent(name: String, params: HashMap<String, Any?>?) {
        var mContext: Context = context.applicationContext
        // With a MobileServicesApplication, Firebase is used when Play services exist, Huawei
        // otherwise, and neither when both are missing; any other application class always goes to
        // Firebase.
        if (mContext is MobileServicesApplication) {
            if (mContext.isGooglePlayServicesAvailable())
                sendEventToFirebase(name, params)
            else if (mContext.isHuaweiServicesAvailable())
                sendEventToHuawei(name, params)
        } else
            sendEventToFirebase(name, params)
        // AppMetrica, Facebook and AppsFlyer receive every event, in this order, regardless of
        // which mobile service was chosen above.
        sendEventToAppmetrica(name, params)
        sendEventToFacebook(name, params)
        sendEventToAppsflyer(name, params)
    }

    fun sendEventToAppmetrica(name: String, params: HashMap<String, Any?>?) {
        // The raw map is passed as is, without the Bundle conversion and its type filtering.
        YandexMetrica.reportEvent(name, params)
    }

    fun sendEventToAppsflyer(name: String, params: HashMap<String, Any?>?) {
        // The raw map goes to AppsFlyer unchanged, including null values and types the Bundle
        // conversion would drop.
        AppsFlyerLib.getInstance().logEvent(context, name, params)
    }

    fun sendEventToFacebook(name: String, params: HashMap<String, Any?>?) {
        try {
            // Catching Throwable means a Facebook failure is only recorded, so sendEvent still
            // goes on to AppsFlyer.
            mFacebookLogger.logEvent(name, hashMapToBundle(params))
        } catch (e: Throwable) {
            crashlytics?.recordException(e)
        }
    }

    fun sendEventToFirebase(name: String, params: HashMap<String, Any?>?) {
        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // Parameters go through hashMapToBundle, so empty keys and unsupported value types are
        // dropped.
        firebaseAnalytics.logEvent(name, hashMapToBundle(params))
    }

    fun sendEventToHuawei(name: String, params: HashMap<String, Any?>?) {
        val hiAnalytics = HiAnalytics.getInstance(context)
        // Uses the same Bundle conversion as the Firebase and Facebook paths.
        hiAnalytics.onEvent(name, hashMapToBundle(params))
    }

    fun setAppsflyerOutOfStore(store: String) {
        // Passes the store name straight to AppsFlyer's out-of-store setting.
        AppsFlyerLib.getInstance().setOutOfStore(store)
    }

    fun setDefaultEventParameters(defaultEventParameters: Bundle) {
        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // The Bundle is attached by Firebase to events logged after this call.
        firebaseAnalytics.setDefaultEventParameters(defaultEventParameters)
    }

    fun setUserId(userId: String?) {
        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // A null userId clears the Firebase user id.
        firebaseAnalytics.setUserId(userId)
    }

    fun setUserProperties(userProperties: Map<String, String>) {
        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // One setUserProperty call per entry; an empty map changes nothing.
        for (entry in userProperties.entries) {
            firebaseAnalytics.setUserProperty(entry.key, entry.value)
        }
    }
}
