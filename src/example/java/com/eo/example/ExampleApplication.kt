/*
 * Gives the analytics interfaces fixed example ids and keys, and starts AnalyticsProvider with
 * itself when the app is created. It answers which mobile services the device has by whether each
 * service's package is installed.
 */
package com.eo.example

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import com.eo.analytics.AnalyticsProvider
import com.eo.analytics.AppmetricaApplication
import com.eo.analytics.AppsflyerApplication
import com.eo.analytics.FacebookApplication
import com.eo.android_utils.messages.MobileServicesApplication
import com.eo.react_native_eo_social_login.ClientIdApplication

/**
 * The example app: it reports the mobile services that are installed on the device and starts
 * the analytics SDKs, as an app using these libraries does.
 */
open class ExampleApplication : Application(), MobileServicesApplication, AppmetricaApplication,
    FacebookApplication, AppsflyerApplication, ClientIdApplication {
    override val appmetricaAppId = "4242421"
    override val appmetricaKey = "example-appmetrica-key"
    override val facebookAppId = "100000000000001"
    override val appsflyerId = "exampleDevKey"

    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate so the base Application is set up before the provider reads
        // this app's ids and keys.
        AnalyticsProvider(this)
    }

    override fun isGooglePlayServicesAvailable() = isInstalled("com.google.android.gms")

    override fun isHuaweiServicesAvailable() = isInstalled("com.huawei.hwid")

    override fun getUserAgent() = "EOExample/1.0 (Android ${Build.VERSION.RELEASE})"

    override fun getClientId() = "example-client-id.apps.googleusercontent.com"

    /**
     * Asks the package manager for the package with no flags. A NameNotFoundException means it is
     * absent, so a service counts as available only when its package is present.
     */
    private fun isInstalled(packageName: String) = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
