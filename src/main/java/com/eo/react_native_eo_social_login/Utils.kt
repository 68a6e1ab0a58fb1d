package com.eo.react_native_eo_social_login

import android.content.Context
import com.google.android.gms.common.GoogleApiAvailability

object Utils {
	/**
	 * Any nonzero status, including services that are present but need attention, counts as
	 * unavailable.
	 */
	fun isGooglePlayServicesAvailable(context: Context): Boolean {
		// 0 means the services are available (success result)
		return GoogleApiAvailability.m().g(context) == 0
	}
}
