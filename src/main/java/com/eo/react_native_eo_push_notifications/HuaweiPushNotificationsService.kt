/*
 * Forwards each new push token from the Huawei messaging service to JavaScript as a new-token
 * event tagged hms, after the base class handles it.
 */
package com.eo.react_native_eo_push_notifications

import com.facebook.react.bridge.Arguments
import com.huawei.hms.push.HmsMessageService

class HuaweiPushNotificationsService : HmsMessageService() {
	override fun onNewToken(token: String?) {
		super.onNewToken(token)
		val arguments = Arguments.createMap()
		arguments.putString("type", RNEOPushNotificationsModule.TOKEN_TYPE_HMS)
		arguments.putString("token", token)
		RNEOPushNotificationsModule.emit(
				RNEOPushNotificationsModule.NEW_TOKEN_EVENT,
				arguments
		)
	}
}
