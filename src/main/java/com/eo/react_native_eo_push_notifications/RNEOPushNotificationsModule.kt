/*
 * Bridges push notifications to JavaScript and picks which push backend runs. On initialize it
 * stores the React context in a shared static that emit uses. It then enables the Firebase
 * service, the Huawei service or neither, based on what the application reports. Those services
 * call emit for tokens and messages. Notifications that open the app arrive as intents:
 * checkForInitialPushNotification reads the launch intent once, onNewIntent handles later ones,
 * and handleIntent parses both.
 */
package com.eo.react_native_eo_push_notifications

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.eo.android_utils.messages.MobileServicesApplication
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.huawei.hms.push.HmsMessaging
import com.yandex.metrica.push.YandexMetricaPush

class RNEOPushNotificationsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {
	companion object {
		const val NEW_TOKEN_EVENT = "onNewToken"
		const val PUSH_NOTIFICATION_EVENT_INITIAL = "onInitialPushNotification"
		const val PUSH_NOTIFICATION_EVENT_RUNTIME = "onRuntimePushNotification"
		const val FCM_KEY_DATA_MESSAGE = "data_message"
		const val FCM_KEY_PAYLOAD = "payload"
		const val TYPE_FCM = "fcm"
		const val TOKEN_TYPE_FCM = "fcm"
		const val TYPE_YANDEX = "yandex"
		const val TOKEN_TYPE_HMS = "hms"
		/**
		 * Shared by all module instances and the messaging services; until initialize sets it,
		 * emit drops every event.
		 */
		var sContext: ReactApplicationContext? = null
		/**
		 * Static, so the launch intent is reported at most once per process even if the module is
		 * recreated.
		 */
		var initialPushChecked = false

		fun emit(name: String, args: WritableMap?) {
			val instance = sContext ?: return
			val emitter = instance.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
					?: return
			emitter.emit(name, args)
		}
	}

	init {
		reactContext.addActivityEventListener(this)
	}

	override fun getName(): String {
		return "RNEOPushNotifications"
	}

	override fun initialize() {
		super.initialize()
		sContext = reactContext
		val application = reactContext.applicationContext
		if (application is MobileServicesApplication) {
			// The first matching branch wins: when both Google and Huawei services are present,
			// Firebase is enabled and the Huawei service is disabled.
			when {
				application.isGooglePlayServicesAvailable -> {
					disableService(application, this, HuaweiPushNotificationsService::class.java)
					enableService(application, this, RNEOPushNotificationsFCMService::class.java)
					YandexMetricaPush.init(application)
				}
				application.isHuaweiServicesAvailable -> {
					enableService(application, this, HuaweiPushNotificationsService::class.java)
					disableService(application, this, RNEOPushNotificationsFCMService::class.java)
					HmsMessaging.getInstance(reactContext).turnOnPush()
				}
				else -> {
					disableService(application, this, HuaweiPushNotificationsService::class.java)
					disableService(application, this, RNEOPushNotificationsFCMService::class.java)
				}
			}
		} else {
			// Applications that do not report service availability leave the component states
			// untouched; only the Metrica push library is started.
			YandexMetricaPush.init(application)
		}
	}

	private fun disableService(context: Context, module: RNEOPushNotificationsModule, cls: Class<*>) {
		val componentName = ComponentName(module.reactContext, cls)
		// The component setting persists across restarts, and DONT_KILL_APP keeps the running
		// process alive while it changes.
		context.packageManager.setComponentEnabledSetting(
			componentName,
			PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP
		)
	}

	private fun enableService(context: Context, module: RNEOPushNotificationsModule, cls: Class<*>) {
		val componentName = ComponentName(module.reactContext, cls)
		context.packageManager.setComponentEnabledSetting(
			componentName,
			PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			PackageManager.DONT_KILL_APP
		)
	}

	override fun onNewIntent(intent: Intent) {
		handleIntent(intent, false)
	}

	private fun handleIntent(intent: Intent, initial: Boolean) {
		val bundle = intent.extras
		var data: String? = null
		// Example: take an intent without the Metrica open action whose extras hold payload as an
		// empty string and data_message as a JSON string. It emits that JSON with type fcm.
		val type = if (intent.action == "com.yandex.metrica.push.action.OPEN") {
			if (bundle?.isEmpty == false && bundle.containsKey(".extra.payload")) {
				data = bundle.getString(".extra.payload")
			}
			TYPE_YANDEX
		} else {
			if (bundle?.isEmpty == false && (bundle.containsKey(FCM_KEY_PAYLOAD) || bundle.containsKey(FCM_KEY_DATA_MESSAGE))) {
				data = bundle.getString(FCM_KEY_PAYLOAD)
				if (data.isNullOrEmpty()) {
					data = bundle.getString(FCM_KEY_DATA_MESSAGE)
				}
			}
			TYPE_FCM
		}
		// Intents with no usable data, such as an ordinary launcher start, emit nothing.
		if (data.isNullOrEmpty()) { return }
		val event =
				if (initial) PUSH_NOTIFICATION_EVENT_INITIAL
				else PUSH_NOTIFICATION_EVENT_RUNTIME
		val map = Arguments.createMap()
		map.putString("data", data)
		map.putString("type", type)
		emit(event, map)
	}

	override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {}

	@ReactMethod
	fun checkForInitialPushNotification() {
		// The flag is set even when there is no activity or intent, so a later call never retries.
		if (initialPushChecked) return
		currentActivity?.intent?.let { handleIntent(it, true) }
		initialPushChecked = true
	}
}
