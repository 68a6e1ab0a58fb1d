/*
 * Keeps the listener of the latest permission request. requestPermissions stores it and asks the
 * platform, and onRequestPermissionsResult passes each result to it, dropping it once it reports
 * the result handled.
 */
package com.eo.example

import android.app.Activity
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

/** The app's activity; like React Native's own, it asks for permissions on a module's behalf. */
class ExampleActivity : Activity(), PermissionAwareActivity {
    private var permissionListener: PermissionListener? = null

    /**
     * A second request made before the first result arrives replaces the listener, so only the
     * newest one hears results.
     */
    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
        permissionListener = listener
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A listener that returns false stays registered for later results.
        if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
            permissionListener = null
        }
    }
}
