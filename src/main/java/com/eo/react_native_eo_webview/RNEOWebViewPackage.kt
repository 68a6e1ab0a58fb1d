/*
 * Supplies one native module, RNEOWebViewModule, and one view manager, RNEOWebViewManager. The
 * module is built on the React context, while the manager takes no arguments.
 */
package com.eo.react_native_eo_webview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RNEOWebViewPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNEOWebViewModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(RNEOWebViewManager())
}
