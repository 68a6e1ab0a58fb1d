/*
 * A React Native bridge module that exposes Play in-app updates and reviews, toasts, keyboard
 * hiding, device and installer queries, and background timers to JavaScript. checkForUpdate caches
 * an AppUpdateInfo, requestInAppUpdate starts the flow with REQUEST_UPDATE_CODE, and
 * onActivityResult forwards the result to the listener set by registerActivityEventListener, which
 * settles that call's promise. Download progress goes out separately as DOWNLOAD_STATUS_EVENT.
 * Timers run on a HandlerThread created in initialize, keyed by ids from one shared counter, and
 * each firing emits ON_TIMEOUT_EVENT with its id. setTimeout and setInterval dereference the
 * handler with !!, so initialize must run first, and onCatalystInstanceDestroy tears down the
 * timers and listeners.
 */
package com.eo.react_native_eo_utilities

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.eo.android_utils.messages.MobileServicesApplication
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * JavaScript sees this module as "RNEOUtilities". It receives activity results from initialize
 * until onCatalystInstanceDestroy.
 */
class RNEOUtilitiesModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  // IN APP UPDATE

  private val mUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(reactContext)
  /**
   * Only checkForUpdate sets this, and only when an immediate update is available and allowed.
   * Nothing clears it, so later calls to requestInAppUpdate reuse the last cached info.
   */
  private var mUpdateInfo: AppUpdateInfo? = null

  // REQUEST ACTIVITY RESULT

  private var mActivityEventListener: RNEOActivityEventListener? = null

  // TIMERS

  private var mBackgroundTimerHandler: Handler? = null
  /**
   * One counter serves both timeouts and intervals, so their ids never collide. incrementAndGet
   * makes the first id 1, so 0 is never returned.
   */
  private val mLastTimeoutId = AtomicLong(0)
  /**
   * Maps each id to the runnable posted on the timer handler, so clear and teardown can find that
   * runnable to remove it.
   */
  private val mBackgroundTimerCallbacks =
    ConcurrentHashMap<Long, Runnable>()

  /**
   * Each run reposts itself after emitting, so it fires about every interval ms until its runnable
   * is removed. The delay counts from the end of the previous run.
   */
  class IntervalCallback(
    id: Long,
    reactContext: ReactApplicationContext,
    handler: Handler,
    interval: Long
  ) : Runnable {
    private val handler: Handler
    private val id: Long
    private val interval: Long
    // Held weakly so that a pending repost does not keep the React context reachable. Once the
    // context is collected, run returns without reposting, which ends the interval.
    private val mContext: WeakReference<ReactApplicationContext>

    override fun run() {
      val reactContext = mContext.get() ?: return

      val params = Arguments.createMap()
      params.putDouble(ID_EVENT_KEY, id.toDouble())
      emitEvent(reactContext, ON_TIMEOUT_EVENT, params)
      handler.postDelayed(this, interval)
    }

    init {
      mContext = WeakReference(reactContext)
      this.id = id
      this.handler = handler
      this.interval = interval
    }
  }

  /**
   * JavaScript passes ids as doubles, and toLong truncates them. An unknown id finds no runnable,
   * and the remove below does nothing.
   */
  private fun clearBackgroundTimer(id: Double) {
    val timerId = id.toLong()
    // Removed on the timer thread itself, ahead of every waiting run, so an interval that is
    // running now is removed after it has posted its next run.
    mBackgroundTimerCallbacks[timerId]?.let { runnable ->
      mBackgroundTimerHandler?.let { handler -> handler.postAtFrontOfQueue { handler.removeCallbacks(runnable) } }
    }
    // The map entry goes at once, while the handler removal waits in the timer thread's queue.
    mBackgroundTimerCallbacks.remove(timerId)
  }

  /**
   * Clears every tracked runnable, then quits the looper. quitSafely still delivers messages that
   * are already due and drops later ones. Nulling the handler means initialize must create a new
   * one before any timer can be set again.
   */
  private fun stopAllBackgroundTimers() {
    mBackgroundTimerCallbacks.keys.forEach {
      val runnable = mBackgroundTimerCallbacks[it]
      mBackgroundTimerHandler?.removeCallbacks(runnable!!)
    }

    mBackgroundTimerCallbacks.clear()
    mBackgroundTimerHandler?.looper?.quitSafely()
    mBackgroundTimerHandler = null
  }

  companion object {
    /**
     * Passed to startUpdateFlowForResult, and the registered listener checks for it to recognise
     * the update flow's result.
     */
    private const val REQUEST_UPDATE_CODE = 1010
    private const val ON_TIMEOUT_EVENT = "RNEOUtilitiesModule.onTimeoutEvent"
    private const val DOWNLOAD_STATUS_EVENT = "RNEOUtilitiesModule.downloadStatusEvent"
    private const val ID_EVENT_KEY = "id"
    private const val MIN_API = 23
    /**
     * isSlowPerformingDevice compares this with Runtime.availableProcessors: 3 cores counts as
     * slow, 4 does not.
     */
    private const val MIN_PROCESSORS = 4
    /**
     * Compared with ActivityManager.memoryClass, which is in megabytes, so a 96 MB heap class
     * counts as slow.
     */
    private const val MIN_MEMORY = 128

    /**
     * Package names of the app stores that count as install sources.
     */
    val APP_STORES_PACKAGES: MutableList<String> = mutableListOf(
      GOOGLE_STORE_PACKAGE,
      HUAWEI_STORE_PACKAGE,
      OPPO_STORE_PACKAGE,
      XIAOMI_STORE_PACKAGE,
    )

    /**
     * Sends the map through RCTDeviceEventEmitter, and JavaScript subscribers receive it by event
     * name.
     */
    private fun emitEvent(
      reactContext: ReactApplicationContext,
      eventName: String,
      params: WritableMap,
    ) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, params)
    }
  }

  override fun getName(): String {
    return "RNEOUtilities"
  }

  /**
   * Registered in initialize and unregistered on destroy. It turns Play install states into
   * DOWNLOAD_STATUS_EVENT maps, each with a status string.
   */
  private val updateListener = InstallStateUpdatedListener { state ->
    when (state.installStatus()) {
      InstallStatus.DOWNLOADED -> {
        val params = Arguments.createMap()

        params.putString("status", "DOWNLOADED")
        // The bridge map takes Int, so the Long byte counts are narrowed with toInt, which keeps
        // only the low 32 bits.
        params.putInt("downloadedBytes", state.bytesDownloaded().toInt())
        params.putInt("totalBytes", state.totalBytesToDownload().toInt())
        emitEvent(reactContext, DOWNLOAD_STATUS_EVENT, params)
      }
      InstallStatus.DOWNLOADING -> {
        val params = Arguments.createMap()

        params.putString("status", "DOWNLOADING")
        params.putInt("downloadedBytes", state.bytesDownloaded().toInt())
        params.putInt("totalBytes", state.totalBytesToDownload().toInt())
        emitEvent(reactContext, DOWNLOAD_STATUS_EVENT, params)
      }
      // FAILED and CANCELED events carry only the status and no byte counts.
      InstallStatus.FAILED -> {
        val params = Arguments.createMap()

        params.putString("status", "FAILED")
        emitEvent(reactContext, DOWNLOAD_STATUS_EVENT, params)
      }
      InstallStatus.CANCELED -> {
        val params = Arguments.createMap()

        params.putString("status", "CANCELED")
        emitEvent(reactContext, DOWNLOAD_STATUS_EVENT, params)
      }
      else -> {
        // All other statuses, such as pending or installing, are only logged and never reach
        // JavaScript.
        Log.d("IN_APP_UPDATE", "Install status: ${state.installStatus()}")
      }
    }
  }

  /**
   * Reads a boolean resource, so resource qualifiers decide its value for each device
   * configuration.
   */
  private fun isTablet(): Boolean {
    return reactContext.resources.getBoolean(R.bool.is_tablet)
  }

  override fun initialize() {
    super.initialize()

    val thread = HandlerThread("RNEOBackgroundTimerThread")

    thread.start()

    // If an earlier handler exists, its callbacks are removed and its thread quits. On a first
    // start only the map is emptied.
    stopAllBackgroundTimers()

    mBackgroundTimerHandler = Handler(thread.looper)

    // Needed so that results from the update flow reach onActivityResult.
    reactContext.addActivityEventListener(this)
    mUpdateManager.registerListener(updateListener)
  }

  /**
   * Resolves with null only when an update is available and IMMEDIATE is allowed. For example, an
   * available update that allows only FLEXIBLE is rejected with "Update is not available", and no
   * info is cached.
   */
  @ReactMethod
  fun checkForUpdate(cb: Promise) {
    val appUpdateInfoTask = mUpdateManager.getAppUpdateInfo()

    appUpdateInfoTask.addOnSuccessListener { info ->
      val isUpdateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE

      val isImmediateUpdateAllowed = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)

      if (isUpdateAvailable && isImmediateUpdateAllowed) {
        mUpdateInfo = info
        cb.resolve(null)
      } else {
        cb.reject(Throwable("Update is not available"))
      }
    }.addOnCanceledListener {
      cb.reject(Throwable("Update info request canceled"))
    }.addOnFailureListener { error ->
      cb.reject(error)
    }
  }

  /**
   * Resolves as soon as the flow starts, not when the user finishes it. The outcome arrives
   * through onActivityResult, so registerActivityEventListener should be called first. isFlexible
   * chooses the type even though checkForUpdate checked only IMMEDIATE.
   */
  @ReactMethod
  @Throws(IntentSender.SendIntentException::class)
  fun requestInAppUpdate(isFlexible: Boolean, cb: Promise) {
    val activity = reactContext.currentActivity

    if (activity === null) {
      cb.reject(Throwable("Activity is null"))
      return
    }

    if (mUpdateInfo !== null) {
      mUpdateManager.startUpdateFlowForResult(
        mUpdateInfo!!,
        if (isFlexible) AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE,
        activity,
        REQUEST_UPDATE_CODE
      )

      cb.resolve(null)
    } else {
      cb.reject(Throwable("Update info is null"))
    }

  }

  /**
   * Meant for after a DOWNLOADED status event. Play Core then installs the update and restarts the
   * app.
   */
  @ReactMethod
  fun completeFlexibleUpdate() {
    mUpdateManager.completeUpdate()
  }

  @ReactMethod
  fun showToast(text: String) {
    Toast.makeText(reactContext, text, Toast.LENGTH_SHORT).show()
  }

  /**
   * Returns "android" when the application object is not a MobileServicesApplication.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getUserAgent(): String {
    val applicationContext = reactContext.applicationContext

    return if (applicationContext is MobileServicesApplication) applicationContext.userAgent else "android"
  }

  /**
   * Returns pixels, not dp. The result is 0 when the device has a hardware back or menu key, when
   * the resource is missing, or when an exception occurs. In landscape, a phone reads
   * navigation_bar_width because the bar sits at the side, while a tablet reads
   * navigation_bar_height_landscape.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getNavbarHeight(): Int {
    var result = 0

    try {
      val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
      val hasMenuKey =
        ViewConfiguration.get(reactContext).hasPermanentMenuKey()

      if (!hasMenuKey && !hasBackKey) {
        val resources = reactContext.resources
        val orientation = resources.configuration.orientation

        val resourceId = if (isTablet()) {
          resources.getIdentifier(
            if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_height_landscape",
            "dimen",
            "android"
          )
        } else {
          resources.getIdentifier(
            if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_width",
            "dimen",
            "android"
          )
        }

        // getIdentifier returns 0 when no resource has that name.
        if (resourceId > 0) {
          result = resources.getDimensionPixelSize(resourceId)
        }

        return result
      }
    } catch (error: Exception) {
      error.printStackTrace()
    }

    return result
  }

  /**
   * From API 30 it uses installingPackageName from getInstallSourceInfo, and before that
   * getInstallerPackageName. A null installer, as with adb installs, gives false.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Throws(PackageManager.NameNotFoundException::class)
  fun isGooglePlayInstaller(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val installerName = reactApplicationContext.packageManager.getInstallSourceInfo(reactApplicationContext.packageName).installingPackageName

      return installerName == GOOGLE_STORE_PACKAGE
    }

    val installerName =
      reactApplicationContext.packageManager.getInstallerPackageName(reactApplicationContext.packageName)

    return installerName == GOOGLE_STORE_PACKAGE
  }

  @ReactMethod
  fun exitApp() {
    // Kills this process at once, so no activity lifecycle callbacks run.
    android.os.Process.killProcess(android.os.Process.myPid())
  }

  /**
   * Returns before the review flow runs. Failure of the request, or having no current activity, is
   * silently ignored, and JavaScript learns nothing about whether a review was shown.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun launchInAppReview() {
    val manager = ReviewManagerFactory.create(reactContext)

    val request = manager.requestReviewFlow()

    request.addOnCompleteListener { task ->
      if (task.isSuccessful) {
        val activity = reactContext.currentActivity

        if (activity != null) {
          val reviewInfo: ReviewInfo = task.result

          manager.launchReviewFlow(activity, reviewInfo)
        }
      }
    }
  }

  /**
   * Posts to the content view so the input manager call runs on the UI thread with a window token.
   * With no current activity, nothing happens.
   */
  @ReactMethod
  fun hideKeyboard() {
    try {
      val view =
        reactContext.currentActivity?.findViewById<View>(android.R.id.content)

      view?.post {
        val imm =
          reactContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.hideSoftInputFromWindow(view.windowToken, 0)
      }
    } catch (e: Exception) {
      // Ignored
    }
  }

  /**
   * Any one condition is enough. For example, 8 cores with a memoryClass of 96 still returns true.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isSlowPerformingDevice(): Boolean {
    val activityManager =
      reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    return activityManager.isLowRamDevice || Runtime.getRuntime().availableProcessors() < MIN_PROCESSORS || activityManager.memoryClass < MIN_MEMORY
  }

  /**
   * Unlike isGooglePlayInstaller, this accepts any package in APP_STORES_PACKAGES, and from API 30
   * it checks initiatingPackageName rather than installingPackageName.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Throws(PackageManager.NameNotFoundException::class)
  fun installedFromStore(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      // Support Android 10
      val installerPackageName =
        reactContext.packageManager
          .getInstallerPackageName(reactContext.applicationContext.packageName)

      // A null or empty installer, as with sideloaded installs, gives false before the list is
      // searched.
      return !installerPackageName.isNullOrEmpty() &&
          APP_STORES_PACKAGES.contains(installerPackageName)
    }

    val installerPackageName: String? =
      reactContext.packageManager
        .getInstallSourceInfo(reactContext.applicationContext.packageName)
        .initiatingPackageName

    return if (!installerPackageName.isNullOrEmpty() &&
      APP_STORES_PACKAGES.contains(installerPackageName)
    ) {
      true
    } else false

    // Note use getInstallSourceInfo for Android 11+
  }

  /**
   * The first emission comes after interval ms and the rest follow at the same spacing. The id is
   * returned as a double because JavaScript numbers are doubles.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun setInterval(interval: Double): Double {
    val id = mLastTimeoutId.incrementAndGet()
    val runnable = IntervalCallback(id, reactContext, mBackgroundTimerHandler!!, interval.toLong())
    mBackgroundTimerHandler!!.postDelayed(runnable, interval.toLong())
    mBackgroundTimerCallbacks.put(id, runnable)
    return id.toDouble()
  }

  /**
   * Emits once. The map entry remains after firing until clearTimeout or teardown removes it.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun setTimeout(delay: Double): Double {
    val id = mLastTimeoutId.incrementAndGet()
    val runnable = Runnable {
      val params = Arguments.createMap()
      params.putDouble(ID_EVENT_KEY, id.toDouble())
      emitEvent(reactContext, ON_TIMEOUT_EVENT, params)
    }

    mBackgroundTimerHandler!!.postDelayed(runnable, delay.toLong())
    mBackgroundTimerCallbacks.put(id, runnable)
    return id.toDouble()
  }

  /**
   * Both clear functions share one implementation, so either can cancel a timeout or an interval.
   */
  @ReactMethod
  fun clearInterval(id: Double) {
    clearBackgroundTimer(id)
  }

  @ReactMethod
  fun clearTimeout(id: Double) {
    clearBackgroundTimer(id)
  }

  /**
   * Forwards every result regardless of request code and drops the Intent. The registered listener
   * does the filtering.
   */
  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    mActivityEventListener?.onActivityResult(requestCode, resultCode)
  }

  override fun onNewIntent(intent: Intent?) {
    // Not used
  }

  @ReactMethod
  fun registerActivityEventListener(cb: Promise) {
    // Only one listener is held, and registering again replaces it. The promise settles on the
    // first result with REQUEST_UPDATE_CODE and RESULT_OK, RESULT_CANCELED or
    // RESULT_IN_APP_UPDATE_FAILED. Other result codes only log and leave it pending.
    mActivityEventListener = object : RNEOActivityEventListener {
      override fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == REQUEST_UPDATE_CODE)
          when (resultCode) {
            Activity.RESULT_OK -> {
              val activityResult = Arguments.createMap()

              activityResult.putString("status", "SUCCESS")
              cb.resolve(activityResult)
            }
            Activity.RESULT_CANCELED -> {
              cb.reject("IN_APP_UPDATE_CANCELED", Throwable("User canceled update"))
            }
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
              cb.reject("IN_APP_UPDATE_FAILED", Throwable("Update failed"))
            }
            else -> {
              Log.d(
                "IN_APP_UPDATE",
                "Resend in app update request with requestCode: $requestCode and resultCode: $resultCode"
              )
            }
          }
      }
    }
  }

  /**
   * Clearing the listener leaves any promise it holds unsettled.
   */
  @ReactMethod
  fun unregisterActivityEventListener() {
    mActivityEventListener = null
  }

  /**
   * Stops and quits the timer thread, unregisters the install listener, and detaches both activity
   * result paths.
   */
  override fun onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy()

    stopAllBackgroundTimers()
    mUpdateManager.unregisterListener(updateListener)
    mActivityEventListener = null
    reactContext.removeActivityEventListener(this)
  }
}
