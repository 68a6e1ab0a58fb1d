package com.eo.react_native_eo_webview.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Copies the content behind uri to a new file in the app's cache and returns its path, or null
 * when it cannot be read.
 */
fun getPathFromStream(context: Context, uri: Uri): String? {
    return try {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
        val file = File.createTempFile("picked_", if (extension != null) ".$extension" else null, context.cacheDir)
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        file.absolutePath
    } catch (e: Exception) {
        null
    }
}
