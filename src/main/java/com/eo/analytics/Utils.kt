/*
 * Reports Play or Huawei service availability by asking the application context. The answer is
 * false when the context is not a MobileServicesApplication or its flag is not true.
 */
package com.eo.analytics

import android.content.Context
import com.eo.android_utils.messages.MobileServicesApplication

object Utils {
    fun isPlayServicesAvailable(ctx: Context): Boolean {
        return (ctx.applicationContext as? MobileServicesApplication)?.isGooglePlayServicesAvailable == true
    }
    fun isHuaweiServicesAvailable(ctx: Context): Boolean {
        return (ctx.applicationContext as? MobileServicesApplication)?.isHuaweiServicesAvailable == true
    }
}
