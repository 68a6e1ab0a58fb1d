/*
 * Robolectric tests for the push module: which messaging service it switches on for the store
 * packages present, when tokens and messages are forwarded to JS, and how launch and tap intents
 * turn into events. Constructing an ExampleHost is what runs the module's initialization, so each
 * test installs packages first and then builds a host. The module, Metrica and HMS keep their
 * flags in static fields, which reset() clears so that one test's state cannot carry over into the
 * next. Emitted device events are compared as strings built from their map payloads.
 */
package com.eo.react_native_eo_push_notifications

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT as DEF
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED as OFF
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED as ON
import android.os.Looper
import com.eo.example.ExampleActivity
import com.eo.example.ExampleHost
import com.google.firebase.messaging.RemoteMessage
import com.huawei.hms.push.HmsMessaging
import com.yandex.metrica.push.YandexMetricaPush
import com.yandex.metrica.push.firebase.MetricaMessagingService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // Clearing sContext makes tokens sent before a new ExampleHost count as "before
        // initialize". Clearing initialPushChecked reopens the one-time launch-intent check.
        RNEOPushNotificationsModule.sContext = null
        RNEOPushNotificationsModule.initialPushChecked = false
        YandexMetricaPush.initialized = false
        HmsMessaging.pushTurnedOn = false
        MetricaMessagingService.processed.clear()
    }

    /**
     * Reads the enabled state of the FCM service and then the Huawei service, in that order. DEF
     * means the component still has its manifest state.
     */
    private fun states() = listOf(RNEOPushNotificationsFCMService::class.java, HuaweiPushNotificationsService::class.java)
        .map { app.packageManager.getComponentEnabledSetting(ComponentName(app, it)) }

    /**
     * A package registered here is reported as installed, which is what the module checks to
     * choose between Google, Huawei or neither.
     */
    private fun install(name: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })

    /**
     * Builds a new service instance on every call, so forwarding cannot depend on per-instance
     * state of an earlier call.
     */
    private fun fcm() = Robolectric.buildService(RNEOPushNotificationsFCMService::class.java).create().get()

    /**
     * Payload maps are turned into their toString form, for example "{type=fcm, token=f1}", so
     * they can be compared with plain pairs.
     */
    private fun ExampleHost.events() = deviceEvents().map { (n, d) -> n to d.toString() }

    /**
     * For example, ev("x", "p1", "fcm") gives "x" to "{data=p1, type=fcm}", which matches the
     * toString order of the emitted map.
     */
    private fun ev(name: String, data: String, type: String) = name to "{data=$data, type=$type}"

    private fun intent(vararg extras: Pair<String, String>, action: String? = null) =
        Intent(action).apply { extras.forEach { putExtra(it.first, it.second) } }

    @Test
    fun initializePicksTheServiceForGoogleHuaweiOrNeither() {
        // With neither store package installed, both services are disabled and neither push SDK is
        // started.
        ExampleHost(app)
        assertEquals(listOf(OFF, OFF), states())
        assertEquals(false, YandexMetricaPush.initialized || HmsMessaging.pushTurnedOn)
        install("com.huawei.hwid")
        ExampleHost(app)
        // With only the Huawei package, HMS is enabled and turned on, while FCM stays off and
        // Metrica is not initialized.
        assertEquals(listOf(OFF, ON), states())
        assertEquals(true to false, HmsMessaging.pushTurnedOn to YandexMetricaPush.initialized)
        install("com.google.android.gms")
        ExampleHost(app)
        // With the Google package installed as well, FCM is chosen over HMS and Metrica is
        // initialized.
        assertEquals(listOf(ON, OFF), states())
        assertEquals(true, YandexMetricaPush.initialized)
    }

    @Test
    @Config(application = Application::class)
    fun plainApplicationKeepsManifestStatesAndStartsMetrica() {
        // Under a plain Application, neither component setting is changed from its manifest state,
        // yet Metrica is still started.
        ExampleHost(app)
        assertEquals(listOf(DEF, DEF), states())
        assertEquals(true, YandexMetricaPush.initialized)
    }

    @Test
    fun tokensAndMessagesReachJsOnlyAfterInitialize() {
        val hms = Robolectric.buildService(HuaweiPushNotificationsService::class.java).create().get()
        // These tokens and this message arrive before any host exists. Only the tokens sent after
        // initialization appear in the events.
        fcm().onNewToken("early")
        hms.onNewToken("early")
        fcm().onMessageReceived(RemoteMessage(mapOf("payload" to "{\"a\":1}")))
        val host = ExampleHost(app)
        fcm().onNewToken("f1")
        hms.onNewToken("h1")
        assertEquals(listOf("onNewToken" to "{type=fcm, token=f1}", "onNewToken" to "{type=hms, token=h1}"), host.events())
        // The message sent before initialization still reached Metrica, even though JS never saw
        // it.
        assertEquals(1, MetricaMessagingService.processed.size)
    }

    @Test
    fun messageWithPayloadReachesJsAndEveryMessageGoesToMetrica() {
        val host = ExampleHost(app)
        // Three cases: a JSON payload, no payload at all, and a payload that is not JSON. Only the
        // first one reaches JS.
        val with = RemoteMessage(mapOf("payload" to "{\"screen\":\"offers\"}"))
        val without = RemoteMessage(mapOf("data_message" to "x"))
        val plain = RemoteMessage(mapOf("payload" to "offers"))
        fcm().onMessageReceived(with)
        fcm().onMessageReceived(without)
        fcm().onMessageReceived(plain)
        assertEquals(listOf(ev("onRuntimePushNotification", "{\"screen\":\"offers\"}", "fcm")), host.events())
        // Metrica receives every message in arrival order, whether or not JS was notified.
        assertEquals(listOf(with, without, plain), MetricaMessagingService.processed)
    }

    @Test
    fun launchIntentIsReportedOnceOnly() {
        val host = ExampleHost(app)
        val module = host.module<RNEOPushNotificationsModule>("RNEOPushNotifications")
        host.resume(Robolectric.buildActivity(ExampleActivity::class.java, intent("payload" to "p1")).get())
        // The second call emits nothing, because the first call already consumed the launch
        // intent.
        module.checkForInitialPushNotification()
        module.checkForInitialPushNotification()
        assertEquals(listOf(ev("onInitialPushNotification", "p1", "fcm")), host.events())
    }

    @Test
    fun notificationTapsByIntent() {
        val host = ExampleHost(app)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).get()
        // Expected order: payload wins over data_message; an empty payload falls back to
        // data_message; the Metrica OPEN action reports its extra as type "yandex"; a MAIN intent
        // and an unrelated extra emit nothing.
        listOf(
            intent("payload" to "p", "data_message" to "d"),
            intent("payload" to "", "data_message" to "d"),
            intent(".extra.payload" to "y", action = "com.yandex.metrica.push.action.OPEN"),
            intent(action = Intent.ACTION_MAIN),
            intent("other" to "z"),
        ).forEach { host.context.onNewIntent(activity, it) }
        // The tap events are posted to the main looper, so it must be drained before the events
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        val r = "onRuntimePushNotification"
        assertEquals(listOf(ev(r, "p", "fcm"), ev(r, "d", "fcm"), ev(r, "y", "yandex")), host.events())
    }
}
