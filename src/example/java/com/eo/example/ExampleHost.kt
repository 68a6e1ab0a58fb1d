package com.eo.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import com.eo.react_native_eo_analytics.RNEoAnalyticsPackage
import com.eo.react_native_eo_push_notifications.RNEOPushNotificationsPackage
import com.eo.react_native_eo_social_login.RNEOSocialLoginPackage
import com.eo.react_native_eo_utilities.RNEOUtilitiesPackage
import com.eo.react_native_eo_webview.RNEOWebViewPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerPropertyUpdater
import java.lang.reflect.Proxy
import java.util.Collections
import org.mockito.Mockito.RETURNS_DEFAULTS
import org.mockito.Mockito.mock

/**
 * Plays the React Native app and its JS side: loads the five packages into a React context over
 * the application, initializes their modules, records every call the modules make into JS, and
 * keeps the views it created by react tag. The bridge (the CatalystInstance) is the host's own: its
 * queues run what they are given on the main looper, as the app's threads would.
 */
class ExampleHost(val application: Application) {
    /** One call into JS: the JS module, its method and arguments (e.g. RCTDeviceEventEmitter.emit). */
    data class JsCall(val module: String, val method: String, val args: List<Any?>)

    val packages = listOf(
        RNEoAnalyticsPackage(), RNEOPushNotificationsPackage(), RNEOSocialLoginPackage(),
        RNEOUtilitiesPackage(), RNEOWebViewPackage()
    )
    val jsCalls: MutableList<JsCall> = Collections.synchronizedList(mutableListOf())
    val views = HashMap<Int, View>()
    val context = ReactApplicationContext(application)
    val modules: Map<String, NativeModule>
    val viewManagers: Map<String, ViewManager<*, *>>

    init {
        val main = Handler(Looper.getMainLooper())
        val queue = mock(MessageQueueThread::class.java) { call ->
            if (call.method.name == "runOnQueue") main.post(call.getArgument(0)) else RETURNS_DEFAULTS.answer(call)
        }
        val queues = mock(ReactQueueConfiguration::class.java) { queue }
        val uiManager = mock(UIManagerModule::class.java) { call ->
            if (call.method.name == "resolveView") views[call.getArgument(0)] else RETURNS_DEFAULTS.answer(call)
        }
        val bridge = mock(CatalystInstance::class.java) { call ->
            val arg = call.arguments.firstOrNull()
            when (call.method.name) {
                "getReactQueueConfiguration" -> queues
                "getJSModule" -> recorder(arg as Class<*>)
                "getNativeModule" -> if (arg == UIManagerModule::class.java) uiManager
                    else modules.values.firstOrNull { (arg as? Class<*>)?.isInstance(it) ?: (it.name == arg) }
                else -> RETURNS_DEFAULTS.answer(call)
            }
        }
        context.initializeWithInstance(bridge)
        modules = packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
        viewManagers = packages.flatMap { it.createViewManagers(context) }.associateBy { it.name }
        modules.values.forEach { it.initialize() }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T = modules.getValue(name) as T

    /** The events emitted through RCTDeviceEventEmitter: (name, data). */
    fun deviceEvents(): List<Pair<String, Any?>> =
        synchronized(jsCalls) { jsCalls.filter { it.method == "emit" }.map { it.args[0] as String to it.args[1] } }

    /** The events views sent through RCTEventEmitter: (react tag, name, data). */
    fun viewEvents(): List<Triple<Int, String, Any?>> = synchronized(jsCalls) {
        jsCalls.filter { it.method == "receiveEvent" }.map { Triple(it.args[0] as Int, it.args[1] as String, it.args[2]) }
    }

    fun resume(activity: Activity) = context.onHostResume(activity)

    fun activityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        context.onActivityResult(activity, requestCode, resultCode, data)

    /** Creates a view as the UI manager does, with its props, and keeps it under its react tag. */
    @Suppress("UNCHECKED_CAST")
    fun createView(managerName: String, reactTag: Int, props: Map<String, Any?> = emptyMap()): View {
        val manager = viewManagers.getValue(managerName) as ViewManager<View, *>
        val view = manager.createView(reactTag, ThemedReactContext(context, context), null, null, null)
        // Props reach the view's @ReactProp setters through React Native's own property updater.
        // (updateProperties would then set up accessibility, whose androidx.core R the host lacks.)
        val diff = ReactStylesDiffMap(JavaOnlyMap.of(*props.flatMap { listOf(it.key, it.value) }.toTypedArray()))
        ViewManagerPropertyUpdater.updateProps(manager, view, diff)
        views[reactTag] = view
        return view
    }

    @Suppress("UNCHECKED_CAST")
    fun dropView(managerName: String, reactTag: Int) =
        (viewManagers.getValue(managerName) as ViewManager<View, *>).onDropViewInstance(views.remove(reactTag)!!)

    /** Tears the modules down as the host does when the React instance goes away. */
    fun destroy() = modules.values.forEach { it.invalidate() }

    private fun recorder(cls: Class<*>): Any = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, method, args ->
        jsCalls.add(JsCall(cls.simpleName, method.name, args?.toList() ?: emptyList()))
        null
    }
}
