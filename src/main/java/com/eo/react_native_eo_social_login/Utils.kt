/*
 * True only when Google Play services report SUCCESS; any other status, such as an update being
 * required, counts as unavailable.
 */
package com.eo.react_native_eo_social_login

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object Utils {
	fun isGooglePlayServicesAvailable(context: Context): Boolean {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
	}
}
