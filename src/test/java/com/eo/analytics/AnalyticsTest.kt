/*
 * Tests the analytics module and AnalyticsProvider under Robolectric, against SDK classes that
 * keep what they were called with in lists and fields the tests read back. setUp empties those
 * recordings and the cached AppsFlyer data, then builds a fresh ExampleHost, so each test starts
 * from the same state. Whether Google or Huawei services and stores are present is set by
 * installing packages through the shadow package manager. Promise results are read after idling
 * the main looper, or after waiting for a worker thread.
 */
package com.eo.analytics

import android.app.Application
import android.content.*
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.*
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.*
import com.eo.example.*
import com.eo.react_native_eo_analytics.RNEoAnalyticsModule
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.applinks.AppLinkData
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.firebase.analytics.FirebaseAnalytics as FA
import com.google.firebase.crashlytics.FirebaseCrashlytics as FC
import com.huawei.hms.ads.installreferrer.api.*
import com.huawei.hms.analytics.HiAnalytics
import com.yandex.metrica.YandexMetrica as YM
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class PlainApp : Application()

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val af = AppsFlyerLib.getInstance()
    /**
     * A getter, so every read fetches InstallReferrerClient.current anew instead of keeping the
     * first value.
     */
    private val hw get() = InstallReferrerClient.current
    /**
     * Messages of the throwables Crashlytics recorded, in order. referrer compares the last one.
     */
    private val crashes get() = FC.recorded.map { it.message }
    private lateinit var host: ExampleHost
    private lateinit var js: RNEoAnalyticsModule

    @Before
    fun setUp() {
        // These recordings are static and shared, so they must be emptied before each test, or one
        // test would see another's events.
        listOf(FA.events, FC.recorded, HiAnalytics.events, YM.events, YM.errors, AppEventsLogger.events, AppEventsLogger.purchases, af.events).forEach { it.clear() }
        FA.userProperties.clear()
        // The cached conversion data and deep link sit in a shared container that outlives each
        // host, so they are cleared here too.
        EoAnalyticsManager.dataContainer.apply { appsflyerConversionData = null; appsflyerDeeplink = null }
        host = ExampleHost(app)
        js = host.module("RNEoAnalytics")
    }

    /**
     * Installs a package with version code v, which is 1 unless given. Installing is how a service
     * or store becomes present for the code under test.
     */
    private fun install(pkg: String, v: Long = 1) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; longVersionCode = v })

    /**
     * The looper is idled after the call starts, because the host posts queued work there. A
     * promise still unsettled after that stays open.
     */
    private fun call(f: (ExamplePromise) -> Unit) = ExamplePromise().also { f(it); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Waits up to five seconds for a settle from another thread, then reads the value, which is
     * null if nothing came.
     */
    private fun ask(f: (ExamplePromise) -> Unit) = call(f).await().value
    private fun prefs(name: String) = app.getSharedPreferences(name, 0)

    /**
     * Indexes 0 to 5 below are, in order: advertising id, Firebase app instance id, Firebase
     * installation id, session id, FCM token and HMS token.
     */
    private fun ids() = listOf<(ExamplePromise) -> Unit>(js::getAdvertisingId, js::getFirebaseAnalyticsAppInstanceId,
        js::getFirebaseInstallationId, js::getFirebaseSessionId, js::getFCMToken, js::getHMSToken).map { ask(it) }

    @Test
    fun sdkStartUpFollowsTheInterfaces() {
        // Resets each SDK's start-up state so that each provider below is judged on its own.
        YM.apiKey = null; FacebookSdk.appId = null; af.devKey = null; af.started = false; AppEventsLogger.activated = false
        AnalyticsProvider(object : Application(), FacebookApplication { override val facebookAppId = "fb2" })
        // An app that implements only FacebookApplication sets only the Facebook app id.
        // AppMetrica and AppsFlyer get no key and AppsFlyer is not started, while the Facebook
        // logger is still activated.
        assertEquals(listOf(null, "fb2", null, false, true), listOf(YM.apiKey, FacebookSdk.appId, af.devKey, af.started, AppEventsLogger.activated))
        // The example app implements all the interfaces, so each SDK gets the example app's key
        // and AppsFlyer starts.
        AnalyticsProvider(app)
        assertEquals(listOf("example-appmetrica-key", "100000000000001", "exampleDevKey", true), listOf(YM.apiKey, FacebookSdk.appId, af.devKey, af.started))
    }

    @Test
    fun identifiersFollowTheServices() {
        // These ids need no mobile services: the AppMetrica app id is the example app's, and the
        // device id and AppsFlyer UID are the SDKs' own.
        assertEquals(listOf("4242421", YM.deviceId, af.getAppsFlyerUID(app)),
            listOf(ask(js::getAppmetricaAppId), ask(js::getAppmetricaDeviceId), ask(js::getAppsflyerId)))
        // With neither Google nor Huawei services installed, all six ids resolve to null.
        assertEquals(List(6) { null }, ids())
        install("com.google.android.gms")
        val google = ids()
        val fb = prefs("firebase.standin")
        // With Google services, the first three ids match stored preference values, the session id
        // is a Double, the FCM token equals AppsFlyer's uninstall token, and the HMS token stays
        // null.
        assertEquals(listOf(prefs("gms.ads.standin").all["adid"], fb.all["app_instance_id"], fb.all["fid"], null), google.take(3) + google[5])
        assertTrue(google[3] is Double && google[4] == af.uninstallToken && af.uninstallToken != null)
        install("com.huawei.hwid")
        val both = ids()
        // With both services installed, the advertising id comes from the Huawei OAID and the HMS
        // token appears.
        assertEquals(prefs("hms_stand_in").all["oaid"], both[0])
        assertNotNull(both[5])
    }

    @Test
    fun eventsGoToFirebaseOrHuaweiAndToTheOthers() {
        val params = JavaOnlyMap.of("s", "x", "d", 2.0)
        fun send() { js.sendEvent("a.b", params); js.sendEventToFirebase("c.d", null) }
        send()
        // send runs three times: with no services, with Huawei only, then with both. Nothing
        // reaches Firebase or HiAnalytics in the first round.
        assertTrue(FA.events.isEmpty() && HiAnalytics.events.isEmpty())
        install("com.huawei.hwid"); send()
        install("com.google.android.gms"); send()
        // Each of these got exactly one round: HiAnalytics the Huawei-only round, and Firebase the
        // round with both installed. The name c.d from sendEventToFirebase arrives as c__d, while
        // a.b from sendEvent stays as it is.
        assertEquals(listOf("a.b", "c__d"), HiAnalytics.events.map { it.name })
        assertEquals(listOf("a.b", "c__d"), FA.events.map { it.key })
        // AppMetrica and AppsFlyer receive the same plain map on every send. Facebook receives a
        // Bundle once per sendEvent, three times in all.
        assertEquals(listOf(params.toHashMap()), (YM.events.map { it.params } + af.events.map { it.values }).distinct())
        assertEquals(List(3) { "Bundle[{d=2.0, s=x}]" }, AppEventsLogger.events.map { "${it.params}" })
        js.sendEventToAppmetrica("m", null); js.sendEventToFacebook("fb", null); js.sendEventToAppsflyer("af", null)
        js.reportErrorAppmetrica("boom")
        assertEquals(listOf("m", "fb", "af"), listOf(YM.events.last().name, AppEventsLogger.events.last().name, af.events.last().name))
        // The error is reported under the fixed name Typescript, with the message given.
        assertEquals(YM.ErrorReport("Typescript", "boom"), YM.errors.single())
        // The Firebase bundle keeps the string, int, double, float and boolean. The long, the
        // null, the nested map and the empty key are all left out, so the bundle has 5 entries.
        EoAnalyticsManager(app).sendEventToFirebase("e", hashMapOf("s" to "x", "i" to 1, "d" to 2.5, "f" to 1.5f,
            "b" to true, "l" to 3L, "n" to null, "m" to mapOf<String, Any>(), "" to "y"))
        val b = FA.events.last().value
        assertEquals(listOf("x", 1, 2.5, 1.5f, true, 5), listOf("s", "i", "d", "f", "b").map { b.get(it) } + b.size())
    }

    @Test
    @Config(application = PlainApp::class)
    fun appWithoutMobileServicesUsesFirebaseForSendEventOnly() {
        // Both services are installed, but PlainApp implements no service interface. sendEvent
        // still reaches Firebase, sendEventToFirebase and HiAnalytics get nothing, and every id
        // checked after the advertising id is null.
        install("com.google.android.gms"); install("com.huawei.hwid")
        js.sendEvent("a", null); js.sendEventToFirebase("b", null)
        assertEquals(listOf("a"), FA.events.map { it.key })
        assertTrue(HiAnalytics.events.isEmpty())
        assertEquals(List(5) { null }, ids().drop(1))
    }

    @Test
    fun conversionDataAndDeepLinkAreCachedResetAndEmitted() {
        // The conversion map is cached and emitted as JSON text, so af_status Organic and n 2
        // become the json string below.
        af.conversionListener.onConversionDataSuccess(mutableMapOf<String, Any>("af_status" to "Organic", "n" to 2))
        af.deepLinkListener.onDeepLinking(DeepLinkResult(null)) // none found: nothing cached or sent
        af.deepLinkListener.onDeepLinking(DeepLinkResult(DeepLink("app://offer")))
        val json = "{\"af_status\":\"Organic\",\"n\":2}"
        val cached = { listOf(ask(js::getAppsflyerConversionData), ask(js::getAppsflyerDeeplink)) }
        assertEquals(listOf(json, "app://offer"), cached())
        // Only two device events are seen, so the empty DeepLinkResult was neither cached nor
        // emitted.
        assertEquals(listOf("onAppsflyerConversionData" to JavaOnlyMap.of("data", json), "onAppsflyerDeeplink" to JavaOnlyMap.of("data", "app://offer")), host.deviceEvents())
        // Resetting clears both caches, and both getters then resolve null.
        js.resetAppsflyerConversionData(); js.resetAppsflyerDeeplink()
        assertEquals(listOf(null, null), cached())
    }

    /**
     * Runs one referrer request and lets play drive the client. The promise must settle exactly
     * once, with map as its value. When crash is given, it must be the latest message recorded in
     * Crashlytics.
     */
    private fun referrer(map: JavaOnlyMap?, crash: String?, play: () -> Unit = {}) = call { js.getGoogleInstallReferrerData(it); play() }.run {
        assertEquals(listOf(1, map), listOf(settledCount, value))
        if (crash != null) assertEquals(crash, crashes.last())
    }

    /**
     * Builds the expected map, with times as Ints, so the service's seconds 11 and 22 come back
     * unchanged.
     */
    private fun ref(url: String, click: Int, begin: Int, instant: Boolean) =
        JavaOnlyMap.of("appInstallTime", begin, "referrerClickTime", click, "instantExperienceLaunched", instant, "referrerUrl", url)

    @Test
    fun googleInstallReferrerEachResponse() {
        val cn = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val code = "InstallReferrerClient.InstallReferrerResponse."
        var fail = false
        // Without the Play Store installed, the Google client fails with FEATURE_NOT_SUPPORTED.
        referrer(null, code + "FEATURE_NOT_SUPPORTED")
        install("com.android.vending", 80837300)
        // The store package, its referrer service and the bind intent filter together make that
        // service bindable.
        shadowOf(app.packageManager).apply { addServiceIfNotPresent(cn); addIntentFilterForService(cn, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")) }
        val store = shadowOf(app)
        // Unbinding delivers no onServiceDisconnected, so no further callback follows a finished
        // request.
        store.setUnbindServiceCallsOnServiceDisconnected(false)
        store.setComponentNameAndServiceForBindService(cn, object : IGetInstallReferrerService.Stub() {
            // The service returns the referrer bundle, or throws when fail is set. Its four keys
            // become referrerUrl, referrerClickTime, appInstallTime and instantExperienceLaunched.
            override fun c(b: Bundle) = if (fail) throw RemoteException("gone") else Bundle().apply {
                putString("install_referrer", "utm_source=x"); putLong("referrer_click_timestamp_seconds", 11)
                putLong("install_begin_timestamp_seconds", 22); putBoolean("google_play_instant", true)
            }
        })
        referrer(ref("utm_source=x", 11, 22, true), null)
        fail = true
        // A RemoteException from the service gives no value, and its message is recorded.
        referrer(null, "gone")
        store.setThrowInBindService(SecurityException())
        // A SecurityException while binding is recorded as PERMISSION_ERROR.
        referrer(null, code + "PERMISSION_ERROR")
        store.setThrowInBindService(null)
        store.declareComponentUnbindable(cn)
        // A component that cannot be bound is recorded as SERVICE_UNAVAILABLE.
        referrer(null, code + "SERVICE_UNAVAILABLE")
    }

    @Test
    fun huaweiInstallReferrerEachResponse() {
        install("com.huawei.hwid")
        val code = "Huawei InstallReferrerClient.InstallReferrerResponse."
        // With Huawei services installed but no Huawei store, the Huawei client is used and fails
        // with SERVICE_UNAVAILABLE.
        referrer(null, code + "SERVICE_UNAVAILABLE")
        install("com.huawei.appmarket")
        // play(c) returns a callback that sets details on the current Huawei client and finishes
        // setup with code c. Code 0 gives the map, and 2, 3 and -1 give the named failures.
        val play = { c: Int -> { hw.apply { details = ReferrerDetails("hw", 3, 4) }.listener.onInstallReferrerSetupFinished(c) } }
        referrer(ref("hw", 3, 4, false), null, play(0))
        // The client is ended after a successful read.
        assertTrue(hw.ended)
        referrer(null, code + "FEATURE_NOT_SUPPORTED", play(2))
        referrer(null, code + "DEVELOPER_ERROR", play(3))
        referrer(null, code + "SERVICE_DISCONNECTED", play(-1))
        // A disconnect reported by the service is a failure with its own message.
        referrer(null, "Huawei onInstallReferrerServiceDisconnected") { hw.listener.onInstallReferrerServiceDisconnected() }
    }

    @Test
    fun googleDeferredDeeplinkStoredOrWrittenLater() {
        val p = prefs("google.analytics.deferred.deeplink.prefs")
        p.edit().putString("deeplink", "app://now").putLong("timestamp", 5).commit()
        // A stored deeplink resolves at once. Its timestamp 5, stored as a Long, comes back as the
        // Double 5.0 under ts.
        assertEquals(JavaOnlyMap.of("deeplink", "app://now", "ts", 5.0), ask(js::getGoogleDeferredDeeplink))
        p.edit().remove("deeplink").commit()
        val later = call(js::getGoogleDeferredDeeplink)
        // With no deeplink stored, the promise stays open until the preference is written.
        assertFalse(later.isSettled)
        p.edit().putString("deeplink", "app://later").commit()
        assertEquals(JavaOnlyMap.of("deeplink", "app://later", "ts", 5.0), later.value)
        p.edit().remove("deeplink").commit()
        // Two calls wait together; each is answered once
        val waiting = List(2) { call(js::getGoogleDeferredDeeplink) }
        p.edit().putString("other", "x").commit()
        // Writing an unrelated key does not settle the waiting calls.
        assertFalse(waiting[0].isSettled)
        p.edit().putString("deeplink", "app://late").putLong("timestamp", 7).commit()
        p.edit().putString("deeplink", "app://again").commit()
        // The later write reaches neither call: each settled once, with the first deeplink and its
        // timestamp 7.
        assertEquals(List(2) { listOf(1, JavaOnlyMap.of("deeplink", "app://late", "ts", 7.0)) }, waiting.map { listOf(it.settledCount, it.value) })
    }

    @Test
    fun facebookDeferredAppLink() {
        // With no pending app link, the result is an empty map.
        assertEquals(JavaOnlyMap(), ask(js::getFBDeferredAppLinkData))
        AppLinkData.pending = AppLinkData(Uri.parse("app://fb"), "promo", null, Bundle().apply { putString("k", "v") })
        // Otherwise data holds JSON with targetUri, promotionCode and the argument bundle's
        // entries, with slashes escaped as \/.
        assertEquals(JavaOnlyMap.of("data", "{\"targetUri\":\"app:\\/\\/fb\",\"promotionCode\":\"promo\",\"argumentBundle\":{\"k\":\"v\"}}"), ask(js::getFBDeferredAppLinkData))
    }

    @Test
    fun installerPackageNameNormalised() {
        // The installer name is lowercased with dots turned into underscores, so
        // Com.Huawei.AppMarket becomes com_huawei_appmarket. A missing installer gives none.
        assertEquals(listOf("com_android_vending", "com_huawei_appmarket", "none"), listOf("com.android.vending", "Com.Huawei.AppMarket", null).map {
            shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, it, it); js.getInstallerPackageName() })
    }

    @Test
    fun userDataKeepsStrings() {
        js.setUserId("u1")
        js.setUserProperties(JavaOnlyMap.of("n", 1.0, "b", true))
        // A map with no string values sets no user property, because numbers and booleans are
        // dropped.
        assertTrue(FA.userProperties.isEmpty())
        js.setUserProperties(JavaOnlyMap.of("a", "x", "n", 1.0))
        js.setDefaultEventParameters(JavaOnlyMap.of("p", "v", "n", 2.0))
        assertEquals(mapOf("a" to "x"), FA.userProperties)
        // Default event parameters also keep only strings, so n is dropped and p=v remains.
        assertEquals(listOf("u1", "Bundle[{p=v}]"), listOf(FA.userId, "${FA.defaultParams}"))
    }

    @Test
    fun purchasesLoggedAndBadOnesRecorded() {
        js.logFacebookPurchase("9.99", "USD")
        js.logFacebookPurchase("abc", "USD")
        js.logFacebookPurchase("1", "XXXX")
        js.logFirebasePurchase(4.5, "EUR")
        assertEquals("[Purchase[amount=9.99, currency=USD]]", "${AppEventsLogger.purchases}")
        // An amount that is not a number is recorded as a NumberFormatException, and an unknown
        // currency as an IllegalArgumentException. Neither is logged as a purchase.
        assertEquals(listOf(NumberFormatException::class, IllegalArgumentException::class), FC.recorded.map { it::class })
        val (name, b) = FA.events.single()
        // A Firebase purchase is logged as an event named purchase, carrying its currency and
        // value.
        assertEquals(listOf("purchase", "EUR", 4.5), listOf(name, b.getString("currency"), b.getDouble("value")))
    }
}
