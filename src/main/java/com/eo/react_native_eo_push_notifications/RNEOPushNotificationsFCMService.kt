/*
 * Receives Firebase messages and tokens for the push module. A message with a payload entry is
 * re-serialized as JSON and emitted as a runtime push event. Every message is then handed to the
 * Metrica push library. New tokens are emitted tagged fcm.
 */
package com.eo.react_native_eo_push_notifications

import com.facebook.react.bridge.Arguments
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.yandex.metrica.push.firebase.MetricaMessagingService
import org.json.JSONObject

open class RNEOPushNotificationsFCMService : FirebaseMessagingService() {
	override fun onMessageReceived(message: RemoteMessage) {
		val remoteData = message.data
		if (remoteData[RNEOPushNotificationsModule.FCM_KEY_PAYLOAD] != null) {
			try {
				// A payload that is not valid JSON throws here and is skipped silently, so no
				// event is sent for it.
				val payloadJson = JSONObject(remoteData[RNEOPushNotificationsModule.FCM_KEY_PAYLOAD].toString())
				val map = Arguments.createMap()
				map.putString("data", payloadJson.toString())
				map.putString("type", RNEOPushNotificationsModule.TYPE_FCM)
				RNEOPushNotificationsModule.emit(
					RNEOPushNotificationsModule.PUSH_NOTIFICATION_EVENT_RUNTIME,
					map
				)
			} catch (ignore: Throwable) { }

		}
		// This runs whether or not a payload was found, so messages without one still reach the
		// Metrica library.
		MetricaMessagingService().processPush(this, message)
	}

	override fun onNewToken(token: String) {
		super.onNewToken(token)
		val arguments = Arguments.createMap()
		arguments.putString("type", RNEOPushNotificationsModule.TOKEN_TYPE_FCM)
		arguments.putString("token", token)
		try {
			RNEOPushNotificationsModule.emit(
				RNEOPushNotificationsModule.NEW_TOKEN_EVENT,
				arguments
			)
		} catch (ignore: Throwable) { }
	}
}
