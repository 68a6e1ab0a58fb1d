/*
 * Hosts an Android WebView inside an EOWebViewLayout and exposes it to React Native as the native
 * view "RNEOWebView". Props load URLs, set cookies and toggle the image context menu, and
 * emitEvent reports progress, navigation, errors and downloads to JS as bubbling events. For file
 * inputs, onShowFileChooser stores the WebView callback per view, and initAndShowPhotoChooser
 * copies it into companion fields. showFileChooserDialog then launches a gallery or camera
 * chooser, and the host activity must forward its result to the companion onActivityResult, which
 * answers the callback and resets the shared state. Downloads either decode JPEG/PNG data URLs
 * into Pictures or hand other URLs to DownloadManager, behind a storage permission check below API
 * 30.
 */
package com.eo.react_native_eo_webview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.media.MediaScannerConnection
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.ContextMenu
import android.view.ContextMenu.ContextMenuInfo
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebView.HitTestResult
import android.webkit.WebViewClient

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.eo.react_native_eo_webview.files.ChoosePhotoHelper
import com.eo.react_native_eo_webview.utils.getPathFromStream
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.modules.permissions.PermissionsModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * One manager instance creates every RNEOWebView. The chooser state lives in the companion object,
 * so all views share a single set of current* fields.
 */
class RNEOWebViewManager : SimpleViewManager<EOWebViewLayout>() {
  /**
   * JS finds this component by the returned string, so the name must match the one used on the JS
   * side.
   */
  override fun getName(): String = "RNEOWebView"
  companion object {
    /**
     * onActivityResult routes by these codes: 1003 and 1002 go to handleFileChooserResult and
     * every other code goes to ChoosePhotoHelper, so the host must not reuse them for its own
     * requests.
     */
    private const val REQUEST_PICK_IMAGE = 1003
    private const val REQUEST_IMAGE_CAPTURE = 1002
    private const val REQUEST_CAMERA_PERMISSION = 1001

    /**
     * Each view's pending WebView file callback, keyed by layout; onShowFileChooser writes it and
     * onDropViewInstance removes it.
     */
    internal val sViewsValueCallbacks: HashMap<EOWebViewLayout, ValueCallback<Array<Uri>>> = HashMap()
    /**
     * Single-Uri callbacks keyed by layout; initAndShowPhotoChooser reads them and
     * onDropViewInstance removes them.
     */
    internal val sViewsOldValueCallbacks: HashMap<EOWebViewLayout, ValueCallback<Uri?>> = HashMap()
    private var sChoosePhotoHelper: ChoosePhotoHelper? = null
    /**
     * View and context of the active chooser flow; the result handler needs currentReactContext to
     * copy gallery images and grant URI permissions.
     */
    private var currentWebView: EOWebViewLayout? = null
    private var currentReactContext: ReactContext? = null
    /**
     * Callbacks being answered in the current flow; notifyFileChooserResult and
     * notifyFileChooserCancelled set both to null, so each flow answers them at most once.
     */
    private var currentFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var currentSingleFilePathCallback: ValueCallback<Uri?>? = null
    private var currentPhotoFile: File? = null
    /**
     * FileProvider content URI the camera writes to, set before the chooser opens and returned
     * when a result carries no data URI.
     */
    internal var currentPhotoUri: Uri? = null

    // Resets the file chooser state
    internal fun cleanupFileChooser() {
      // Only the references are dropped; the temporary JPEG on disk is left in place, and the
      // callback fields are not touched here.
      Log.d(TAG, "Cleaning up file chooser resources")
      try {
        // Drop the reference to the temporary photo file
        if (currentPhotoFile != null) {
          currentPhotoFile = null
        }

        // Reset URI reference
        currentPhotoUri = null
      } catch (e: Exception) {
        Log.e(TAG, "Error cleaning up file chooser", e)
      }
    }
    /**
     * Key under phasedRegistrationNames that marks each exported event as bubbling.
     */
    private const val EVENT_BUBBLED = "bubbled"
    /**
     * Item id of the single "Save" entry added to an image's context menu.
     */
    private const val CONTEXT_MENU_ID_DOWNLOAD_IMAGE = Menu.FIRST
    private const val TAG = "RNEOWebViewManager"

    /**
     * createTempFile appends random digits to the prefix, giving names like
     * JPEG_<timestamp>_<digits>.jpg in the app's external Pictures directory; an IOException here
     * makes showFileChooserDialog fall back to a gallery-only chooser.
     */
    private fun createImageFile(context: Context): File {
      // Create an image file name
      val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
      val imageFileName = "JPEG_" + timeStamp + "_"
      val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
      return File.createTempFile(
        imageFileName,  /* prefix */
        ".jpg",  /* suffix */
        storageDir /* directory */
      )
    }

    // Helper method to handle file chooser results
    private fun handleFileChooserResult(requestCode: Int, resultCode: Int, data: Intent?) {
      Log.d(TAG, "handleFileChooserResult: requestCode=$requestCode, resultCode=$resultCode")

      if (data != null) {
        Log.d(TAG, "Intent data: $data")
        Log.d(TAG, "Intent data URI: ${data.data}")
        Log.d(TAG, "Intent data type: ${data.type}")
        Log.d(TAG, "Intent data flags: ${data.flags}")
        Log.d(TAG, "Intent data extras: ${data.extras}")
      } else {
        Log.d(TAG, "Intent data is null")
      }

      // If resultCode is not OK, it means the user cancelled or there was an error
      if (resultCode != Activity.RESULT_OK) {
        Log.d(TAG, "Result code is not OK, cancelling file chooser")
        // If canceled, send null to the callback
        notifyFileChooserCancelled()
        return
      }

      try {
        when (requestCode) {
          REQUEST_PICK_IMAGE -> {
            if (data?.data != null) {
              val galleryImageUri = data.data!!
              Log.d(TAG, "Gallery photo URI: $galleryImageUri")
              Log.d(
                TAG,
                "Gallery photo URI scheme: ${galleryImageUri.scheme}, authority: ${galleryImageUri.authority}, path: ${galleryImageUri.path}")

              // Get MIME type from content resolver
              try {
                // The MIME type is only logged; it does not affect which URI is returned.
                val mimeType = currentReactContext?.contentResolver?.getType(galleryImageUri)
                Log.d(TAG, "Gallery photo MIME type: $mimeType")
              } catch (e: Exception) {
                Log.e(TAG, "Error getting MIME type", e)
              }

              // Create a local copy of the image
              try {
                val currentContext = currentReactContext
                if (currentContext != null) {
                  val localFilePath = getPathFromStream(currentContext, galleryImageUri)
                  if (localFilePath != null) {
                    Log.d(TAG, "Created local copy of gallery image at: $localFilePath")
                    // Create a file URI for the local copy
                    val fileUri = Uri.fromFile(File(localFilePath))
                    Log.d(TAG, "Local file URI: $fileUri")
                    notifyFileChooserResult(fileUri)
                    return
                  }
                  Log.e(TAG, "Failed to create local copy of gallery image")
                }
              } catch (e: Exception) {
                Log.e(TAG, "Error creating local copy of gallery image", e)
                e.printStackTrace()
              }
              // Fall back to original URI
              Log.d(TAG, "Falling back to original content URI")
              notifyFileChooserResult(galleryImageUri)
            } else if (currentPhotoUri != null) {
              // Handle case where data.data is null but we have a camera photo URI from REQUEST_PICK_IMAGE
              // This can happen when selecting a camera photo from the gallery chooser
              Log.d(TAG, "Camera photo URI from REQUEST_PICK_IMAGE: $currentPhotoUri")
              // Camera apps listed in the chooser write to EXTRA_OUTPUT and may return no data
              // URI, so the pre-created FileProvider URI stands in for the result.
              notifyFileChooserResult(currentPhotoUri!!)
            } else {
              Log.e(TAG, "Both data.data and currentPhotoUri are null")
              notifyFileChooserCancelled()
            }
          }

          REQUEST_IMAGE_CAPTURE -> {
            if (currentPhotoUri != null) {
              Log.d(TAG, "Camera photo URI: $currentPhotoUri")
              // FileProvider URIs use the content scheme, so for them this is null, the size check
              // is skipped, and the URI is returned as is.
              val file = if (currentPhotoUri!!.scheme == "file") {
                File(currentPhotoUri!!.path!!)
              } else null

              if (file != null) {
                Log.d(TAG, "Camera photo file exists: ${file.exists()}, length: ${file.length()}")
              }

              notifyFileChooserResult(currentPhotoUri!!)
            } else {
              Log.e(TAG, "Camera photo URI is null")
              notifyFileChooserCancelled()
            }
          }

          else -> {
            // Delegate to ChoosePhotoHelper for any other request codes
            Log.d(TAG, "Delegating to ChoosePhotoHelper for requestCode: $requestCode")
            sChoosePhotoHelper?.onActivityResult(requestCode, resultCode, data)
          }
        }
      } catch (e: Exception) {
        Log.e(TAG, "Error handling file chooser result", e)
        e.printStackTrace()
        notifyFileChooserCancelled()
      } finally {
        // Clean up resources
        cleanupFileChooser()
      }
    }

    // Legacy method
    internal fun initAndShowPhotoChooser(web: EOWebViewLayout, reactContext: ReactContext) {
      Log.d(TAG, "initAndShowPhotoChooser called (legacy method)")
      currentFilePathCallback = sViewsValueCallbacks[web]
      currentSingleFilePathCallback = sViewsOldValueCallbacks[web]
      showFileChooserDialog(web, reactContext)
    }

    /**
     * A WebView that got true from onShowFileChooser expects onReceiveValue to be called, with
     * null on cancel, before it will open another chooser. The finally block makes a repeat call a
     * no-op.
     */
    private fun notifyFileChooserCancelled() {
      Log.d(TAG, "Notifying file chooser cancelled")
      try {
        currentFilePathCallback?.onReceiveValue(null)
        currentSingleFilePathCallback?.onReceiveValue(null)
      } catch (e: Exception) {
        Log.e(TAG, "Error notifying file chooser cancelled", e)
      } finally {
        currentFilePathCallback = null
        currentSingleFilePathCallback = null
      }
    }

    /**
     * The single URI is wrapped in a one-element array for the multi-file callback. Either
     * callback may be null, and only the ones still set are called.
     */
    private fun notifyFileChooserResult(uri: Uri) {
      try {
        Log.d(TAG, "Notifying file chooser result: $uri")
        Log.d(TAG, "URI scheme: ${uri.scheme}, authority: ${uri.authority}")

        // Grant permission to read the URI
        if (uri.scheme == "content") {
          try {
            // Grant read and persistable permissions
            val takeFlags =
              (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            currentReactContext?.grantUriPermission(
              currentReactContext?.packageName, uri, takeFlags)
            Log.d(TAG, "Granted URI permission with flags: $takeFlags")

            // Also try to take persistable permission
            try {
              currentReactContext?.contentResolver?.takePersistableUriPermission(
                uri, takeFlags)
              Log.d(TAG, "Took persistable URI permission for $uri")
            } catch (e: Exception) {
              Log.e(TAG, "Failed to take persistable URI permission", e)
            }
          } catch (e: Exception) {
            Log.e(TAG, "Error granting URI permission", e)
          }
        }

        Log.d(TAG, "Calling onReceiveValue with URI: $uri")

        // Send the result back to the WebView
        currentFilePathCallback?.onReceiveValue(arrayOf(uri))
        currentSingleFilePathCallback?.onReceiveValue(uri)
      } catch (e: Exception) {
        Log.e(TAG, "Error notifying file chooser result", e)
        // If delivery throws, the callbacks still set are sent null instead; the finally block
        // then clears them either way.
        notifyFileChooserCancelled()
      } finally {
        currentFilePathCallback = null
        currentSingleFilePathCallback = null
      }
    }

    /**
     * Runs when the camera permission is missing; currentPhotoUri is already set, so a grant can
     * reuse it for the camera intent. If the activity cannot ask, the request throws, or the user
     * refuses, a gallery-only chooser is shown instead.
     */
    private fun requestCameraPermission(reactContext: ReactContext) {
      Log.d(TAG, "Requesting camera permission")
      val activity = reactContext.currentActivity
      if (activity !is PermissionAwareActivity) {
        Log.e(TAG, "Activity is not PermissionAwareActivity, cannot request permission")
        // Fall back to showing chooser without camera option
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
        galleryIntent.type = "image/*"

        // Add flags to ensure URI permissions are properly maintained
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        galleryIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

        Log.d(
          TAG,
          "Created gallery intent with type: ${galleryIntent.type} and flags: ${galleryIntent.flags}")
        showChooserWithoutCameraOption(reactContext, galleryIntent)
        return
      }

      // Request camera permission
      val permissionListener = object : PermissionListener {
        override fun onRequestPermissionsResult(
          requestCode: Int,
          permissions: Array<String>,
          grantResults: IntArray
        ): Boolean {
          // Results for other request codes are left to other listeners by returning false.
          if (requestCode != REQUEST_CAMERA_PERMISSION) return false
          val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
          galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
          galleryIntent.type = "image/*"
          galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          galleryIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
          // CAMERA is the only permission requested, so index 0 is its result; an empty array, as
          // from an interrupted request, counts as a refusal.
          if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
            showChooserWithCameraOption(reactContext, galleryIntent, cameraIntent)
          } else {
            showChooserWithoutCameraOption(reactContext, galleryIntent)
          }
          return true
        }
      }
      try {
        activity.requestPermissions(
          arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION, permissionListener)
      } catch (e: Exception) {
        Log.e(TAG, "Error requesting camera permission", e)
        // Fall back to showing chooser without camera option
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
        galleryIntent.type = "image/*"

        // Add flags to ensure URI permissions are properly maintained
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        galleryIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

        Log.d(
          TAG,
          "Created gallery intent with type: ${galleryIntent.type} and flags: ${galleryIntent.flags}")
        showChooserWithoutCameraOption(reactContext, galleryIntent)
      }
    }

    /**
     * EXTRA_INITIAL_INTENTS adds the camera app entries beside the gallery picker in one chooser.
     * Results from either come back under REQUEST_PICK_IMAGE, which is why that branch falls back
     * to currentPhotoUri.
     */
    internal fun showChooserWithCameraOption(reactContext: ReactContext, galleryIntent: Intent, cameraIntent: Intent) {
      Log.d(TAG, "Showing chooser with camera option")
      val activity = reactContext.currentActivity
      if (activity == null) {
        return
      }
      val chooserIntent = Intent.createChooser(galleryIntent, "Select Image")
      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))

      try {
        activity.startActivityForResult(chooserIntent, REQUEST_PICK_IMAGE)
      } catch (e: ActivityNotFoundException) {
        Log.e(TAG, "No activity found to handle chooser intent", e)
        notifyFileChooserCancelled()
      }
    }

    /**
     * A chooser with gallery apps only, started under REQUEST_PICK_IMAGE.
     * ActivityNotFoundException answers the callback with null.
     */
    internal fun showChooserWithoutCameraOption(reactContext: ReactContext, galleryIntent: Intent) {
      Log.d(TAG, "Showing chooser without camera option")
      val activity = reactContext.currentActivity
      if (activity == null) {
        return
      }
      val chooserIntent = Intent.createChooser(galleryIntent, "Select Image")

      try {
        activity.startActivityForResult(chooserIntent, REQUEST_PICK_IMAGE)
      } catch (e: ActivityNotFoundException) {
        Log.e(TAG, "No activity found to handle chooser intent", e)
        notifyFileChooserCancelled()
      }
    }

    /**
     * Steps run in this order: reset the old photo state, record the view and context for the
     * result handler, build the gallery intent, then add a camera option only if some app handles
     * ACTION_IMAGE_CAPTURE.
     */
    private fun showFileChooserDialog(web: EOWebViewLayout, reactContext: ReactContext) {
      Log.d(TAG, "showFileChooserDialog called")
      // Clean up any previous state
      cleanupFileChooser()

      currentWebView = web
      currentReactContext = reactContext
      val activity = reactContext.currentActivity
      if (activity == null) {
        Log.e(TAG, "Activity is null, cannot show file chooser")
        notifyFileChooserCancelled()
        return
      }

      try {
        // Create gallery intent with type image/* and proper flags
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
        galleryIntent.type = "image/*"

        // Add flags to ensure URI permissions are properly maintained
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        galleryIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

        Log.d(
          TAG,
          "Created gallery intent with type: ${galleryIntent.type} and flags: ${galleryIntent.flags}")

        // Create camera intent
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(activity.packageManager) != null) {
          try {
            // Create the file where the photo should go
            currentPhotoFile = createImageFile(reactContext)
            // The authority is the app package plus ".webViewFilesProvider" (for example,
            // com.example.app.webViewFilesProvider) and must match a declared FileProvider.
            // Otherwise getUriForFile throws IllegalArgumentException, which the outer catch turns
            // into a cancel.
            val photoURI = FileProvider.getUriForFile(
              reactContext,
              "${reactContext.applicationContext.packageName}.webViewFilesProvider",
              currentPhotoFile!!)

            // Save the URI for later use
            currentPhotoUri = photoURI

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

            // Check for camera permission before showing the chooser
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
              requestCameraPermission(reactContext)
              return
            }

            // Create intent with camera option
            showChooserWithCameraOption(reactContext, galleryIntent, cameraIntent)
          } catch (e: IOException) {
            Log.e(TAG, "Error creating image file", e)
            // Fall back to showing chooser without camera option
            showChooserWithoutCameraOption(reactContext, galleryIntent)
          }
        } else {
          // Fall back to showing chooser without camera option
          showChooserWithoutCameraOption(reactContext, galleryIntent)
        }
      } catch (e: Exception) {
        Log.e(TAG, "Error showing file chooser", e)
        notifyFileChooserCancelled()
      }
    }

    /**
     * Public entry point that the host activity must call with its activity results. Any exception
     * resets the photo state and answers the callback with null.
     */
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
      Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

      try {
        // Check if this is one of our request codes
        if (requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_IMAGE_CAPTURE) {
          handleFileChooserResult(requestCode, resultCode, data)
        } else if (sChoosePhotoHelper != null) {
          // Delegate to the ChoosePhotoHelper for other request codes
          Log.d(TAG, "Delegating to ChoosePhotoHelper")
          sChoosePhotoHelper?.onActivityResult(requestCode, resultCode, data)
        } else {
          Log.d(TAG, "ChoosePhotoHelper is null, ignoring result")
        }
      } catch (e: Exception) {
        Log.e(TAG, "Error in onActivityResult", e)
        cleanupFileChooser()
        notifyFileChooserCancelled()
      }
    }

    fun checkAndHandleScheme(layout: EOWebViewLayout, view: WebView?, url: String?) {
      val i = Intent(Intent.ACTION_VIEW)
      i.setData(Uri.parse(url))
      try {
        if (view != null) {
          view.context?.startActivity(i)
        }
      } catch (e: Exception) {
        if (url != null && !url.startsWith("status://")) {
          val event = Arguments.createMap()
          event.putString("url", url)
          emitEvent(layout, "onUnsupportedUrl", event)
        }
      }
    }

    /**
     * The layout's context is the ThemedReactContext given to createViewInstance. The event
     * targets the layout's view id, and its name must be listed in
     * getExportedCustomBubblingEventTypeConstants to reach a JS prop.
     */
    fun emitEvent(viewLayout: EOWebViewLayout, name: String, arguments: WritableMap) {
      (viewLayout.context as ReactContext)
        .getJSModule(RCTEventEmitter::class.java)
        .receiveEvent(viewLayout.id, name, arguments)
    }
  }

  /**
   * Every change of the prop triggers a new load; nothing happens while the layout has no webView.
   */
  @ReactProp(name = "url") 
  fun setUrl(viewLayout: EOWebViewLayout, url: String) {
    viewLayout.webView?.loadUrl(url)
  }

  /**
   * Each entry needs non-empty domain, key and value: {domain: "example.com", key: "sid", value:
   * "abc"} becomes setCookie("example.com", "sid=abc"). Incomplete entries are skipped, and any
   * exception silently stops the rest of the loop.
   */
  @ReactProp(name = "cookies") 
  fun setCookies(viewLayout: EOWebViewLayout, cookies: ReadableArray) {
    if (cookies.size() == 0) return

    try {
      val cookieManager = CookieManager.getInstance()
      cookieManager.setAcceptCookie(true)
      
      for (i in 0 until cookies.size()) {
        val cookieMap = cookies.getMap(i)

        if (cookieMap != null) {
          val domain = if (cookieMap.hasKey("domain")) cookieMap.getString("domain") else null
          val key = if (cookieMap.hasKey("key")) cookieMap.getString("key") else null
          val value = if (cookieMap.hasKey("value")) cookieMap.getString("value") else null

          if (!domain.isNullOrEmpty() && !key.isNullOrEmpty() && !value.isNullOrEmpty()) {
            cookieManager.setCookie(domain, "$key=$value")
          }
        } 
      }
      
    } catch(e: Exception) {
      return
    }
  }

  /**
   * From API 30 the callback runs at once. Below that, WRITE_EXTERNAL_STORAGE is requested through
   * PermissionsModule, and only a "granted" result runs the callback; a denial, any reject or a
   * missing module ends with no event.
   */
  private fun requestPermission(context: ThemedReactContext, successCallback: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // no storage permission request on API 30+, run callback immediately
      successCallback()
      return
    }
    val permissionsModule = context.getNativeModule(PermissionsModule::class.java)
    permissionsModule?.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, object: Promise {
      override fun resolve(value: Any?) {
        if (value == "granted") {
          successCallback()
        }
      }

      override fun reject(message: String) { }
      override fun reject(code: String, message: String?) { }
      override fun reject(code: String, throwable: Throwable?) { }
      override fun reject(code: String, message: String?, throwable: Throwable?) { }
      override fun reject(throwable: Throwable) { }
      override fun reject(code: String, userInfo: WritableMap) { }
      override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) { }
      override fun reject(code: String, message: String?, userInfo: WritableMap) { }
      override fun reject(throwable: Throwable, userInfo: WritableMap) { }
      override fun reject(
        code: String?,
        message: String?,
        throwable: Throwable?,
        userInfo: WritableMap?
      ) { }
    })
  }

  /**
   * Invalid Base64 throws IllegalArgumentException and produces onDownloadError. From API 29 the
   * image goes into MediaStore Pictures; earlier versions write a file into the public Pictures
   * directory.
   */
  private fun saveBase64ToFile(context: ThemedReactContext, layout: EOWebViewLayout, fileName: String?, mimeType: String?, base64Data: String?) {
    val bytes = try {
      Base64.decode(base64Data, Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
      emitEvent(layout, "onDownloadError", Arguments.createMap())
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val contentValues = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // IS_PENDING 1 keeps other apps from seeing the entry until the bytes are written and the
        // update below sets it back to 0.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
      val contentResolver = context.contentResolver
      // If insert returns null, nothing is written and no event is sent.
      val uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), contentValues)
      uri?.let { imageUri ->
        contentResolver.openOutputStream(imageUri)?.use { outputStream ->
          outputStream.write(bytes)
          outputStream.close()
        }
        contentValues.clear()
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        contentResolver.update(imageUri, contentValues, null, null)
        
        val payload = Arguments.createMap()
        // filePath carries the content URI's path component, not a filesystem path.
        payload.putString("filePath", imageUri.path)
        emitEvent(layout, "onDownloadFinished", payload)
      }
    } else {
      var outputStream: FileOutputStream? = null
      try {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName)
        file.createNewFile()
        outputStream = FileOutputStream(file)
        outputStream.write(bytes)
        outputStream.close()
        // Scanning adds the new file to the media store so galleries list it; filePath here is the
        // file's path inside the public Pictures directory.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType), null)
        
        val payload = Arguments.createMap()
        payload.putString("filePath", file.path)
        emitEvent(layout, "onDownloadFinished", payload)
      } catch (e: Exception) {
        e.printStackTrace()
        emitEvent(layout, "onDownloadError", Arguments.createMap())
      } finally {
        outputStream?.close()
      }
    }
  }

  /**
   * Dispatches on the URL prefix. For example, "data:image/png;base64,AAAA" saves the data "AAAA"
   * as IMG_<millis>.png. Other data: URLs and blob: URLs are ignored with no event, and anything
   * else goes to DownloadManager.
   */
  private fun downloadFile(reactContext: ThemedReactContext, layout: EOWebViewLayout, url: String?) {
    val uri = url?.let { Uri.parse(url) } ?: return
    when {
      uri.toString().startsWith("data:image/jpeg;base64,") -> {
        val mimeType = "image/jpeg"
        val fileName = "IMG_${System.currentTimeMillis()}.jpg"
        val data = uri.toString().substringAfter("data:$mimeType;base64,")
        saveBase64ToFile(reactContext, layout, fileName, mimeType, data)
      }
      uri.toString().startsWith("data:image/png;base64,") -> {
        val mimeType = "image/png"
        val fileName = "IMG_${System.currentTimeMillis()}.png"
        val data = uri.toString().substringAfter("data:$mimeType;base64,")
        saveBase64ToFile(reactContext, layout, fileName, mimeType, data)
      }
      uri.toString().startsWith("data:") -> { /** do not handle other mime types */ }
      uri.toString().startsWith("blob:") -> { /** do not handle blobs */ }
      else -> {
        // Let URLUtil guess the file name from the URL
        val fileName = URLUtil.guessFileName(url, null, null)
        val request = DownloadManager.Request(uri)
        request.allowScanningByMediaScanner()
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Each download's receiver waits for its own id, so downloads may overlap.
        var downloadId: Long = -1
        ContextCompat.registerReceiver(reactContext, object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
              try {
                val completedDownloadId = intent?.extras?.getLong(DownloadManager.EXTRA_DOWNLOAD_ID)
                // Completion broadcasts for other downloads carry other ids and are ignored,
                // leaving this receiver registered.
                if (completedDownloadId != null && completedDownloadId == downloadId) {
                  val manager = reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                  val uri = manager.getUriForDownloadedFile(completedDownloadId)
                  val payload = Arguments.createMap()
                  payload.putString("filePath", uri.toString())
                  // filePath here is the string form of the URI DownloadManager gives for the
                  // finished file.
                  RNEOWebViewManager.emitEvent(layout, "onDownloadFinished", payload)
                  downloadId = -1
                  reactContext.unregisterReceiver(this)
                }
              } catch (e: Exception) {
                val payload = Arguments.createMap()
                RNEOWebViewManager.emitEvent(layout, "onDownloadError", payload)
                downloadId = -1
                reactContext.unregisterReceiver(this)
              }
            }
          }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_NOT_EXPORTED)
        val manager = reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = manager.enqueue(request)
        val payload = Arguments.createMap()
        // onDownloadStarted carries an empty payload; completion arrives later through the
        // receiver above.
        RNEOWebViewManager.emitEvent(layout, "onDownloadStarted", payload)
      }
    }
  }

  /**
   * The flag is read each time a context menu is built, so a change applies from the next long
   * press.
   */
  @ReactProp(name = "disableContextMenu") 
  fun disableContextMenu(viewLayout: EOWebViewLayout, disable: Boolean) {
    viewLayout.disableContextMenu = disable
  }

  /**
   * Error callbacks report only main-frame failures; a null request is treated as main frame,
   * because null == false is false.
   */
  class MyWebViewClient : WebViewClient() {
    override fun onReceivedError(
      view: WebView?,
      request: WebResourceRequest?,
      error: WebResourceError?
    ) {
      super.onReceivedError(view, request, error)
      if (request?.isForMainFrame == false) return
      val payload = Arguments.createMap()
      request?.let { payload.putString("url", it.url.toString()) }
      // For network failures this is a WebViewClient ERROR_* code; for HTTP errors below, it is
      // the status, such as 404.
      error?.let { payload.putInt("errorCode", it.errorCode) }
      
      // The cast relies on the WebView's parent being its EOWebViewLayout.
      emitEvent(view?.parent as EOWebViewLayout, "onError", payload)
    }

    override fun onReceivedHttpError(
      view: WebView?,
      request: WebResourceRequest?,
      errorResponse: WebResourceResponse?
    ) {
      super.onReceivedHttpError(view, request, errorResponse)
      if (request?.isForMainFrame == false) return
      val payload = Arguments.createMap()
      request?.let { payload.putString("url", it.url.toString()) }
      errorResponse?.let { payload.putInt("errorCode", it.statusCode) }
      
      emitEvent(view?.parent as EOWebViewLayout, "onError", payload)
    }

    override fun onReceivedSslError(
      view: WebView?,
      handler: SslErrorHandler?,
      error: SslError?
    ) {
      // The default handling cancels the load, and no event is sent to JS.
      super.onReceivedSslError(view, handler, error)
    }

    /**
     * Every navigation reaching this method emits onUrlChanged first. URLs starting with "http"
     * (http and https) load in this same WebView, and others such as tel: go to
     * checkAndHandleScheme. Returning true stops the WebView from loading the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      val payload = Arguments.createMap()
      payload.putString("url", url)
      emitEvent(view.parent as EOWebViewLayout, "onUrlChanged", payload)
      if (url.startsWith("http")) {
          view.loadUrl(url)
      } else {
          checkAndHandleScheme(view.parent as EOWebViewLayout, view, url)
      }
      return true
    }

  }

  /**
   * Each event maps to a bubbled registration name equal to its own name, so JS receives it
   * through the prop of that name. A new emitEvent name needs an entry here.
   */
  override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
    return MapBuilder.builder<String, Any>()
      .put("onProgress", MapBuilder.of("phasedRegistrationNames", MapBuilder.of(EVENT_BUBBLED, "onProgress")))
      .put("onUrlChanged", MapBuilder.of("phasedRegistrationNames", MapBuilder.of(EVENT_BUBBLED, "onUrlChanged")))
      .put("onError", MapBuilder.of("phasedRegistrationNames", MapBuilder.of(EVENT_BUBBLED, "onError")))
      .put("onDownloadStarted", MapBuilder.of("phasedRegistrationNames", MapBuilder.of(EVENT_BUBBLED, "onDownloadStarted")))
      .put("onDownloadFinished", MapBuilder.of("phasedRegistrationNames", MapBuilder.of(EVENT_BUBBLED, "onDownloadFinished")))
      .put("onDownloadError", MapBuilder.of("phasedRegistrationNames", MapBuilder.of(EVENT_BUBBLED, "onDownloadError")))
      .put("onUnsupportedUrl", MapBuilder.of("phasedRegistrationNames", MapBuilder.of(EVENT_BUBBLED, "onUnsupportedUrl")))
      .build()
  }

  /**
   * Removing the map entries stops the companion maps from holding the dropped view; restartInput
   * resets the input method session tied to the WebView.
   */
  override fun onDropViewInstance(layout: EOWebViewLayout) {
    layout.onViewDropped()
    sViewsValueCallbacks.remove(layout)
    sViewsOldValueCallbacks.remove(layout)
    val imm = layout.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.restartInput(layout.webView)
    super.onDropViewInstance(layout)
  }

  /**
   * Uses the current activity and its theme when there is one, otherwise the ReactContext and its
   * theme, so the WebView is created with an activity-level theme where possible.
   */
  @SuppressLint("SetJavaScriptEnabled")
  override fun createViewInstance(reactContext: ThemedReactContext): EOWebViewLayout {
    val layout = EOWebViewLayout(reactContext)
    val activity = reactContext.currentActivity
    var theme: Resources.Theme? = activity?.theme

    if (activity == null || theme == null){
      theme = reactContext.theme
    }
    var context: Context? = reactContext.currentActivity
    
    if (context == null) {
      context = reactContext
    }

    val webView: WebView = try {
      WebView(ContextThemeWrapper(context, theme))
    } catch (e: Exception) {
      // If construction throws, it retries once on a context built from an empty Configuration,
      // keeping the same theme.
      WebView(ContextThemeWrapper(context.createConfigurationContext(Configuration()), theme))
    }
    layout.addWebView(webView)

    // Remote WebView debugging is turned on only for debuggable builds; a RuntimeException there
    // is ignored.
    if (0 != reactContext.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
      try {
        WebView.setWebContentsDebuggingEnabled(true)
      } catch (_: RuntimeException) {
      }
    }

    // Every download the page starts passes through the storage permission check before
    // downloadFile runs.
    webView.setDownloadListener { url, _, _, _, _ ->
      requestPermission(reactContext, successCallback = {
        downloadFile(reactContext, layout, url)
      })
    }

    // The menu appears only for image hits, when the context menu is not disabled.
    webView.setOnCreateContextMenuListener { menu: ContextMenu?, _: View?, _: ContextMenuInfo? ->
      if (layout.disableContextMenu) return@setOnCreateContextMenuListener
      val result = webView.hitTestResult ?: return@setOnCreateContextMenuListener
      val type = result.type
      if (type != HitTestResult.IMAGE_TYPE && type != HitTestResult.SRC_IMAGE_ANCHOR_TYPE) return@setOnCreateContextMenuListener
      
      menu?.add(Menu.NONE, CONTEXT_MENU_ID_DOWNLOAD_IMAGE, Menu.NONE, R.string.save)?.setOnMenuItemClickListener { item: MenuItem? ->
        try {
          // The hit test is read again at click time; for image hits its extra holds the image
          // URL, which downloadFile saves as a data URL or through DownloadManager.
          val hitResult = webView.hitTestResult ?: return@setOnMenuItemClickListener true
          val imageUri = hitResult.extra
          requestPermission(reactContext, successCallback = {
            downloadFile(reactContext, layout, imageUri)
          })
        } catch (e: Exception) { }
        true
      }
    }

    webView.webViewClient = MyWebViewClient()
    webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
    // With multiple windows off, links that ask for a new window load in this same WebView.
    webView.settings.setSupportMultipleWindows(false)

    webView.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        val payload = Arguments.createMap()
        payload.putInt("progress", newProgress)
        emitEvent(layout, "onProgress", payload)
      }

      // fileChooserParams is not read, so every file input opens the image chooser. A null
      // callback returns false and leaves handling to the WebView; returning true commits this
      // code to answering the callback.
      override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
      ): Boolean {
        if (filePathCallback == null) return false
        sViewsValueCallbacks[layout] = filePathCallback
        initAndShowPhotoChooser(layout, reactContext)
        return true
      }
    }
    webView.settings.javaScriptEnabled = true
    try { 
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    } catch (e: Exception) { }
    webView.settings.domStorageEnabled = true
    webView.settings.builtInZoomControls = true
    webView.settings.displayZoomControls = false
    webView.settings.allowContentAccess = true
    // File and content URLs may load, but pages from file URLs get no cross-origin or universal
    // file access.
    webView.settings.allowFileAccess = true
    webView.settings.allowUniversalAccessFromFileURLs = false
    webView.settings.allowFileAccessFromFileURLs = false
    webView.settings.useWideViewPort = true
    webView.settings.loadWithOverviewMode = true
    webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

    return layout
  }
}
