package com.eo.react_native_eo_webview.files

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Hands a picker's activity result to its callback: the chosen Uri, or a cancel.
 */
class ChoosePhotoHelper(private val callback: ChoosePhotoCallback<Uri>) {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) callback.onChoose(data?.data) else callback.onCancel()
    }
}
