/*
 * Starts the AppMetrica, Facebook and AppsFlyer SDKs from the constructor, each only if the
 * Application implements the matching interface, so an app can take any mix of them. AppMetrica
 * activation also records the app id in the companion field sAppmetricaAppId. For AppsFlyer,
 * conversion data and deep links are first stored in the shared EoAnalyticsManager.dataContainer,
 * and then the optional callbacks there are invoked. The React Native module sets those callbacks.
 * The deep-link listener is subscribed before init and start run.
 */
package com.eo.analytics

import android.app.Application
import android.content.pm.ApplicationInfo
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkListener
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class AnalyticsProvider {
    companion object {
        /**
         * Companion field, so one value for the whole process. It is set by each provider built
         * with an AppmetricaApplication and stays null if none is built.
         */
        var sAppmetricaAppId: String? = null
    }

    constructor(application: Application) {
        if (application is AppmetricaApplication) {
            sAppmetricaAppId = application.appmetricaAppId
            val yandexMetricaConfig =
                YandexMetricaConfig.newConfigBuilder(application.appmetricaKey)
                    .build()
            YandexMetrica.activate(application, yandexMetricaConfig)
            YandexMetrica.enableActivityAutoTracking(application)
        }

        if (application is FacebookApplication) {
            // The application id is set before sdkInitialize so that initialization and
            // activateApp use it.
            FacebookSdk.setApplicationId(application.facebookAppId)
            FacebookSdk.sdkInitialize(application)
            AppEventsLogger.activateApp(application)
        }

        if (application is AppsflyerApplication) {
            val conversionDataListener: AppsFlyerConversionListener =
                object : AppsFlyerConversionListener {
                    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>) {
                        // The map is stored as a Gson JSON string before the callback runs, so a
                        // callback that reads appsflyerConversionData sees this new value.
                        EoAnalyticsManager.dataContainer.appsflyerConversionData =
                            Gson().toJsonTree(conversionData).toString()
                        EoAnalyticsManager.dataContainer.onConversionDataSuccessCallback?.invoke(
                            conversionData
                        )
                    }

                    // Failures and app-open attribution are ignored, so values stored earlier stay
                    // as they were.
                    override fun onConversionDataFail(errorMessage: String) {

                    }

                    override fun onAppOpenAttribution(conversionData: MutableMap<String, String>) {

                    }

                    override fun onAttributionFailure(errorMessage: String) {

                    }
                }

            // Nonzero when the manifest marks the app debuggable, which turns on AppsFlyer debug
            // logging.
            val isDebuggable =
                (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val deepLinkListener: DeepLinkListener =
                DeepLinkListener { deepLinkResult ->
                    // A result without a deep link (none found, or the lookup failed) changes nothing.
                    val deepLink = deepLinkResult.getDeepLink() ?: return@DeepLinkListener
                    // The value is stored before the callback runs, so the stored value and the
                    // callback argument are the same string.
                    EoAnalyticsManager.dataContainer.appsflyerDeeplink =
                        deepLink.getDeepLinkValue()
                    EoAnalyticsManager.dataContainer.onDeeplinking?.invoke(deepLink.getDeepLinkValue())
                }
            AppsFlyerLib.getInstance().subscribeForDeepLink(deepLinkListener)
            AppsFlyerLib.getInstance().setDebugLog(isDebuggable)
            AppsFlyerLib.getInstance()
                .init(application.appsflyerId, conversionDataListener, application)
            AppsFlyerLib.getInstance().start(application)
        }
    }
}
