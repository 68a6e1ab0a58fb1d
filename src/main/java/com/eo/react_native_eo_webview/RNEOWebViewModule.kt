/*
 * Exposes WebView operations to JavaScript under the name RNEOWebView, and each operation finds
 * its EOWebViewLayout by React tag on the UI thread. The module registers itself for activity
 * events when it is constructed and passes activity results on to RNEOWebViewManager. During
 * initialize, a short-lived WebView clears the cache that the app's WebViews share.
 */
package com.eo.react_native_eo_webview

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.UIManagerHelper

class RNEOWebViewModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    init {
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String {
        return "RNEOWebView"
    }

    override fun initialize() {
        super.initialize()
        UiThreadUtil.runOnUiThread {
            // temporary webview used to clear the shared cache
            val newWebView = WebView(reactContext)
            newWebView.clearCache(true)
            newWebView.destroy()
        }
    }

    private fun getView(reactTag: Int): EOWebViewLayout? {
        return try {
            val uiManager = UIManagerHelper.getUIManagerForReactTag(reactApplicationContext, reactTag)
            val view = uiManager?.resolveView(reactTag)
            // A missing view or one of another type ends up as null here, so callers quietly do
            // nothing (callJavascript resolves null).
            view as EOWebViewLayout
        } catch (_: Exception) {
            null
        }
    }

    @ReactMethod
    fun callJavascript(script: String, reactTag: Int, cb: Promise) {
        try {
            UiThreadUtil.runOnUiThread {
                // The promise resolves with the script's result string, or with null when the tag
                // matches no layout or the layout has no WebView. The takeIf check matters because
                // the layout's callJavascript never calls back without a WebView.
                getView(reactTag)?.takeIf { it.webView != null }?.callJavascript(script) { cb.resolve(it) }
                    ?: cb.resolve(null)
            }
        } catch (e: Exception) {
            cb.resolve(null)
        }
    }

    @ReactMethod
    fun canGoBack(reactTag: Int, cb: Promise) {
        try {
            UiThreadUtil.runOnUiThread {
                // Resolves null, not false, when no view or WebView matches the tag.
                cb.resolve(getView(reactTag)?.webView?.canGoBack())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            cb.resolve(false);
        }
    }

    @ReactMethod
    fun clearHistory(reactTag: Int) {
        UiThreadUtil.runOnUiThread {
            getView(reactTag)?.webView?.clearHistory()
        }
    }

    /**
     * Activity results are passed unchanged to RNEOWebViewManager.onActivityResult.
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        RNEOWebViewManager.onActivityResult(activity, requestCode, resultCode, data)
    }
    override fun onNewIntent(intent: Intent?) {}

    @ReactMethod
    fun reset(url: String, reactTag: Int) {
        UiThreadUtil.runOnUiThread {
            // Clears history and cache before loading url, and does nothing if the tag resolves to
            // no WebView.
            getView(reactTag)?.webView?.let { wb ->
                wb.clearHistory()
                wb.clearCache(true)
                wb.loadUrl(url)
            }
        }
    }
}
