/*
 * Wraps a single WebView in a FrameLayout so it can be attached, sent scripts and torn down.
 * addWebView must run before callJavascript can do anything, and onViewDropped clears history and
 * cache, pauses, detaches and destroys the held view.
 */
package com.eo.react_native_eo_webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Holds the WebView and the disableContextMenu flag
 * */
class EOWebViewLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var webView: WebView? = null
    var disableContextMenu: Boolean = false

    private fun destroyWebView() {
        webView?.clearHistory()
        webView?.clearCache(true)
        webView?.onPause()
        webView?.removeAllViews()
        removeView(webView)
        webView?.destroy()
    }

    fun addWebView(cWebView: WebView) {
        webView = cWebView
        addView(cWebView)
    }

    fun callJavascript(script: String, cb: ((String) -> Unit)?) {
        var scr = script
        // A script that already carries the prefix is left unchanged, so "javascript:alert(1)" is
        // sent as is and "alert(1)" becomes "javascript:alert(1)".
        if(!scr.startsWith(JS_PREFIX)) {
            scr = "$JS_PREFIX$scr"
        }
        // With no WebView set, the script is dropped and cb is never called.
        webView?.evaluateJavascript(scr, cb?.let { ValueCallback<String>(it) })
    }

    fun onViewDropped() {
        destroyWebView()
    }

    companion object {
        private const val JS_PREFIX = "javascript:"
    }

}
