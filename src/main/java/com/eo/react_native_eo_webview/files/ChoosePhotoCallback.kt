/*
 * Callback pair for a photo picker: cancel, or a chosen photo that may be null.
 */
package com.eo.react_native_eo_webview.files

interface ChoosePhotoCallback<T> {
    fun onCancel()
    fun onChoose(photo: T?)
}
