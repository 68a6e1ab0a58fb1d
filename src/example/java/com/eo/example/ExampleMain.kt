/*
 * Runs once as a Robolectric test. It marks the app as installed from Google Play, builds the host
 * and a started activity, then calls each library's methods as JS would and prints each result.
 * Promise-based calls go through the local call helper, which idles the main looper before
 * printing, because the host's bridge posts queued work to that looper. Events the host recorded
 * during the whole run are printed at the end, and then the modules are invalidated.
 */
package com.eo.example

import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.eo.react_native_eo_analytics.RNEoAnalyticsModule
import com.eo.react_native_eo_push_notifications.RNEOPushNotificationsFCMService
import com.eo.react_native_eo_social_login.RNSocialLoginModule
import com.eo.react_native_eo_utilities.RNEOUtilitiesModule
import com.eo.react_native_eo_webview.RNEOWebViewModule
import com.facebook.react.bridge.JavaOnlyMap
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example host's start: runs the app under Robolectric, calls each library as its JS would and
 * prints what resolves and what is emitted. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The device: the app was installed from Google Play.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        val host = ExampleHost(app)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Resuming puts the activity into the React context, so modules that ask the context for
        // its current activity get this one.
        host.resume(activity)
        fun call(label: String, block: (ExamplePromise) -> Unit) {
            val promise = ExamplePromise()
            block(promise)
            // Work the modules queue only runs when the main looper is idled, so a promise settled
            // from that work is printed only after this.
            shadowOf(Looper.getMainLooper()).idle()
            println("$label -> $promise")
        }

        val analytics = host.module<RNEoAnalyticsModule>("RNEoAnalytics")
        call("RNEoAnalytics.getAppmetricaAppId") { analytics.getAppmetricaAppId(it) }
        call("RNEoAnalytics.getAppsflyerId") { analytics.getAppsflyerId(it) }
        call("RNEoAnalytics.getAppmetricaDeviceId") { analytics.getAppmetricaDeviceId(it) }
        println("RNEoAnalytics.getInstallerPackageName -> ${analytics.getInstallerPackageName()}")
        analytics.sendEvent("screen.open", JavaOnlyMap.of("screen", "home"))
        // Feeds AppsFlyer's conversion listener directly with organic data, so the next call has
        // cached data to return.
        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(mutableMapOf<String, Any>("af_status" to "Organic"))
        call("RNEoAnalytics.getAppsflyerConversionData") { analytics.getAppsflyerConversionData(it) }

        // Robolectric creates the FCM service, which is then driven by hand: first a new token,
        // then a message whose payload value is a JSON string.
        val fcm = Robolectric.buildService(RNEOPushNotificationsFCMService::class.java).create().get()
        fcm.onNewToken("example-fcm-token")
        fcm.onMessageReceived(RemoteMessage(mapOf("payload" to "{\"screen\":\"offers\"}")))

        call("RNEOSocialLogin.getProvidersList") { host.module<RNSocialLoginModule>("RNEOSocialLogin").getProvidersList(it) }

        val utilities = host.module<RNEOUtilitiesModule>("RNEOUtilities")
        println("RNEOUtilities.getUserAgent -> ${utilities.getUserAgent()}")
        println("RNEOUtilities.installedFromStore -> ${utilities.installedFromStore()}")
        // The timer is set for 10.0, and the looper below is advanced by the same 10 ms.
        val timer = utilities.setTimeout(10.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))  // the device's clock moves on
        Thread.sleep(200)
        println("RNEOUtilities.setTimeout -> $timer")

        // Creates the web view under react tag 11. canGoBack then finds it by that tag through the
        // host's UI manager, which answers resolveView from the host's views.
        host.createView("RNEOWebView", 11, mapOf("url" to "https://example.com/"))
        call("RNEOWebView.canGoBack") { host.module<RNEOWebViewModule>("RNEOWebView").canGoBack(11, it) }

        // The event names and data come from RCTDeviceEventEmitter.emit calls, and the next line's
        // from RCTEventEmitter.receiveEvent calls.
        host.deviceEvents().forEach { (name, data) -> println("emitted $name $data") }
        host.viewEvents().forEach { (tag, name, data) -> println("view $tag emitted $name $data") }
        host.destroy()
    }
}
